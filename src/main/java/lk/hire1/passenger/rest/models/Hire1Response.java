/*
 * Holds a response body that Gson maps from JSON: a list of errors under "errors" and a payload
 * under "data", each read or replaced through getters and setters.
 */
package lk.hire1.passenger.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lk.hire1.passenger.data.Hire1Error;

public class Hire1Response {
    @SerializedName("errors")
    List<Hire1Error> errors;

    @SerializedName("data")
    Object data;

    public Hire1Response() {

    }

    public Hire1Response(List<Hire1Error> errors,
                         Object data) {
        this.errors = errors;
        this.data = data;
    }

    public List<Hire1Error> getErrors() {
        return errors;
    }

    public void setErrors(List<Hire1Error> errors) {
        this.errors = errors;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
