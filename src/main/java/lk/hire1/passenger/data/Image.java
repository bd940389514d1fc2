/*
 * An image entry from JSON with a dimension string and a url string, both kept as text and null
 * when absent.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Image {

    @SerializedName("dimension")
    @Expose
    private String dimension;
    @SerializedName("url")
    @Expose
    private String url;

    public String getDimension() {
        return dimension;
    }

    public String getUrl() {
        return url;
    }

}
