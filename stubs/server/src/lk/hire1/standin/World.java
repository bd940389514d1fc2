package lk.hire1.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The stand-in back end's state and rules: passengers, the fleet, fares and jobs. A job moves one
 * step each time its status or progress is asked for: a free vehicle of the asked type near the
 * pickup accepts it, drives half the remaining way to the pickup per step until it is there, then
 * the ride runs, completes and closes. With no such vehicle a taxi job is cancelled for want of
 * drivers, and a courier or shop job waits queued until one is free.
 */
public class World {

    static final List<String> ENDED = Arrays.asList("CLOSED", "PASSENGER_CANCELLED", "CANCELLED_NO_DRIVERS", "UNDELIVERABLE");
    static final double ARRIVED_KM = 0.2;
    static final double TAXI_TRIP_DEGREES = 0.027;

    /** A passenger account. */
    public static final class Passenger {
        final String id;
        final String name;
        final String phone;
        final String email;
        final String password;
        final String accessKey;
        final String secretKey;
        String deviceToken;

        Passenger(JsonObject o) {
            id = o.get("id").getAsString();
            name = o.get("name").getAsString();
            phone = o.get("phone").getAsString();
            email = o.get("email").getAsString();
            password = o.get("password").getAsString();
            accessKey = o.get("accessKey").getAsString();
            secretKey = o.get("secretKey").getAsString();
        }

        JsonObject publicJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("phone", phone);
            o.addProperty("email", email);
            return o;
        }

        public String getDeviceToken() {
            return deviceToken;
        }
    }

    /** One vehicle of the fleet and its driver. */
    static final class Vehicle {
        final JsonObject driver;
        final JsonObject vehicle;
        final String type;
        double latitude;
        double longitude;
        Job busyWith;

        Vehicle(JsonObject o) {
            driver = o.getAsJsonObject("driver").deepCopy();
            driver.add("driverImagesList", new JsonArray());
            vehicle = o.getAsJsonObject("vehicle");
            type = vehicle.get("vehicleType").getAsString();
            latitude = o.get("latitude").getAsDouble();
            longitude = o.get("longitude").getAsDouble();
        }
    }

    /** A taxi, courier or shop job. */
    public static final class Job {
        final String id = "job-" + UUID.randomUUID().toString().substring(0, 8);
        final String type;
        final Passenger passenger;
        final String vehicleType;
        final double pickupLat;
        final double pickupLng;
        final String pickupAddress;
        final Double dropLat;
        final Double dropLng;
        final String dropAddress;
        final String recipient;
        final long requestedAt = System.currentTimeMillis();
        /** What the app sent, as it sent it. */
        public final JsonObject request;
        String status = "REQUESTED";
        Vehicle vehicle;
        double endLat;
        double endLng;
        String fare;
        long completedAt;
        JsonObject feedback;

        Job(String type, Passenger passenger, String vehicleType, JsonObject pickup, String pickupAddress,
                JsonObject drop, String dropAddress, String recipient, JsonObject request) {
            this.type = type;
            this.passenger = passenger;
            this.vehicleType = vehicleType;
            this.pickupLat = pickup.get("latitude").getAsDouble();
            this.pickupLng = pickup.get("longitude").getAsDouble();
            this.pickupAddress = pickupAddress;
            this.dropLat = drop == null ? null : drop.get("latitude").getAsDouble();
            this.dropLng = drop == null ? null : drop.get("longitude").getAsDouble();
            this.dropAddress = dropAddress;
            this.recipient = recipient;
            this.request = request;
        }

        public String getStatus() {
            return status;
        }

        public String getFare() {
            return fare;
        }

        public JsonObject getFeedback() {
            return feedback;
        }
    }

    private final StandInServer.Settings settings;
    private final Map<String, Passenger> passengers = new LinkedHashMap<>();
    private final List<Vehicle> fleet = new ArrayList<>();
    private final JsonObject rates = StandInServer.readJson("rates.json").getAsJsonObject();
    private final JsonArray places = StandInServer.readJson("places.json").getAsJsonArray();
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private String appVersion;

    World(StandInServer.Settings settings) {
        this.settings = settings;
        for (JsonElement p : StandInServer.readJson("passengers.json").getAsJsonArray()) {
            Passenger passenger = new Passenger(p.getAsJsonObject());
            passengers.put(passenger.id, passenger);
        }
        for (JsonElement v : StandInServer.readJson("fleet.json").getAsJsonArray()) {
            fleet.add(new Vehicle(v.getAsJsonObject()));
        }
        appVersion = settings.server.getAsJsonObject("appVersion").get("customerAndroid").getAsString();
    }

    /** The app version that self-check reports, as the server's settings give it. */
    public void setAppVersion(String version) {
        appVersion = version;
    }

    public List<Job> jobs() {
        return new ArrayList<>(jobs.values());
    }

    public Passenger passengerByPhone(String phone) {
        for (Passenger p : passengers.values()) if (p.phone.equals(phone)) return p;
        return null;
    }

    Passenger passengerByAccessKey(String accessKey) {
        for (Passenger p : passengers.values()) if (p.accessKey.equals(accessKey)) return p;
        return null;
    }

    // ---- accounts

    StandInServer.Reply login(JsonObject body) {
        Passenger p = passengerByPhone(text(body, "phone"));
        if (p == null || !p.password.equals(text(body, "password"))) {
            return StandInServer.Reply.error(401, 1020, "Invalid phone number or password.");
        }
        return StandInServer.Reply.data(session(p));
    }

    StandInServer.Reply signUp(JsonObject body) {
        String phone = text(body, "phone");
        String email = text(body, "email");
        // A taken phone or e-mail is answered with 200 and errors in place of data, as the app reads it.
        for (Passenger p : passengers.values()) {
            if (p.phone.equals(phone)) return StandInServer.Reply.error(200, 1010, "Phone number already registered");
            if (p.email.equalsIgnoreCase(email)) return StandInServer.Reply.error(200, 1011, "Email address already registered");
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", "p-" + (1001 + passengers.size()));
        o.addProperty("name", text(body, "name"));
        o.addProperty("phone", phone);
        o.addProperty("email", email);
        o.addProperty("password", text(body, "password"));
        o.addProperty("accessKey", "ak-" + UUID.randomUUID());
        o.addProperty("secretKey", "sk-" + UUID.randomUUID());
        Passenger p = new Passenger(o);
        passengers.put(p.id, p);
        return StandInServer.Reply.data(session(p));
    }

    private JsonObject session(Passenger p) {
        JsonObject auth = new JsonObject();
        auth.addProperty("userId", p.id);
        auth.addProperty("accessKey", p.accessKey);
        auth.addProperty("secretKey", p.secretKey);
        JsonObject data = new JsonObject();
        data.add("authInfo", auth);
        data.add("passenger", p.publicJson());
        return data;
    }

    StandInServer.Reply resetPassword(JsonObject body) {
        String email = text(body, "email");
        for (Passenger p : passengers.values()) {
            if (p.email.equalsIgnoreCase(email)) {
                return StandInServer.Reply.data(new com.google.gson.JsonPrimitive("A password reset link was sent to " + email));
            }
        }
        return StandInServer.Reply.error(404, 1030, "No account uses this email address.");
    }

    StandInServer.Reply deviceToken(Passenger p, JsonObject body) {
        p.deviceToken = text(body, "deviceToken");
        return StandInServer.Reply.data(new com.google.gson.JsonPrimitive("OK"));
    }

    // ---- home

    StandInServer.Reply selfCheck(Passenger p) {
        JsonObject data = new JsonObject();
        data.addProperty("passengerId", p.id);
        JsonArray services = new JsonArray();
        services.add("HIRE");
        services.add("COURIER");
        services.add("SHOP");
        data.add("services", services);
        JsonObject version = settings.server.getAsJsonObject("appVersion").deepCopy();
        version.addProperty("customerAndroid", appVersion);
        data.add("appVersion", version);
        data.add("hire", inProgress(p, "HIRE", "rideInProgress"));
        data.add("courier", inProgress(p, "COURIER", "courierInProgress"));
        data.add("shop", inProgress(p, "SHOP", "shopInProgress"));
        return StandInServer.Reply.data(data);
    }

    /**
     * The passenger's running job of a type. A taxi or courier job counts once a vehicle took it
     * (or, for a courier, while it is queued); a shop job as soon as it is requested.
     */
    private JsonArray inProgress(Passenger p, String type, String flag) {
        JsonObject o = new JsonObject();
        o.addProperty(flag, false);
        for (Job job : jobs.values()) {
            if (job.passenger != p || !job.type.equals(type) || ENDED.contains(job.status)) continue;
            boolean running = job.vehicle != null || type.equals("SHOP") || (type.equals("COURIER") && job.status.equals("QUEUED"));
            if (!running) continue;
            o.addProperty(flag, true);
            o.addProperty("jobId", job.id);
            o.addProperty("jobStatus", job.status);
            JsonObject pickup = location(job.pickupLat, job.pickupLng);
            o.add(type.equals("HIRE") ? "jobRequestedLocation" : "pickupLocation", pickup);
            o.addProperty(type.equals("HIRE") ? "jobRequestedLocationDescription" : "pickupAddress", job.pickupAddress);
            if (job.vehicle != null) {
                o.add("driverLocation", location(job.vehicle.latitude, job.vehicle.longitude));
                o.add("driver", job.vehicle.driver);
                o.add("vehicle", job.vehicle.vehicle);
            }
        }
        JsonArray list = new JsonArray();
        list.add(o);
        return list;
    }

    StandInServer.Reply history(Passenger p, int page, int recs) {
        List<Job> mine = new ArrayList<>();
        for (Job job : jobs.values()) if (job.passenger == p) mine.add(job);
        mine.sort(Comparator.comparingLong((Job j) -> j.requestedAt).reversed());
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * recs; i < Math.min(mine.size(), page * recs); i++) {
            Job job = mine.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("jobId", job.id);
            o.addProperty("jobType", job.type);
            o.addProperty("jobStatus", job.status);
            o.addProperty("vehicleType", job.vehicleType);
            o.addProperty("requestedAt", job.requestedAt);
            o.addProperty("pickupAddress", job.pickupAddress);
            o.addProperty("dropOffAddress", job.dropAddress);
            if (job.vehicle != null) o.addProperty("driverName", job.vehicle.driver.get("name").getAsString());
            o.addProperty("jobFare", job.fare);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("bookingList", list);
        return StandInServer.Reply.data(data);
    }

    // ---- nearby vehicles and fares

    StandInServer.Reply nearby(String vehicleType, double lat, double lng) {
        JsonArray locations = new JsonArray();
        Vehicle nearest = null;
        for (Vehicle v : freeNear(vehicleType, lat, lng)) {
            locations.add(location(v.latitude, v.longitude));
            if (nearest == null) nearest = v;
        }
        JsonObject rate = rate(vehicleType);
        JsonObject data = new JsonObject();
        if (nearest != null) data.addProperty("driverArrivalTime", minutes(distanceKm(nearest.latitude, nearest.longitude, lat, lng)));
        data.add("locations", locations);
        data.addProperty("fixedFare", rate.get("baseFare").getAsString());
        data.addProperty("additionalFare", rate.get("ratePerKm").getAsString());
        return StandInServer.Reply.data(data);
    }

    StandInServer.Reply fareEstimate(String vehicleType, double fromLat, double fromLng, double toLat, double toLng) {
        JsonObject rate = rate(vehicleType);
        double km = distanceKm(fromLat, fromLng, toLat, toLng);
        JsonObject data = new JsonObject();
        data.addProperty("baseFare", rate.get("baseFare").getAsString());
        data.addProperty("distanceRate", rate.get("ratePerKm").getAsString());
        data.addProperty("baseDistance", rate.get("baseDistance").getAsString());
        data.addProperty("courierDistance", String.format(Locale.US, "%.1f", km));
        data.addProperty("courierFare", fare(vehicleType, km));
        return StandInServer.Reply.data(data);
    }

    StandInServer.Reply corporateCode(JsonObject body) {
        if (!validCode(text(body, "corporateCode"))) {
            return StandInServer.Reply.error(400, 1030, "This corporate code is not valid.");
        }
        return StandInServer.Reply.data(new com.google.gson.JsonPrimitive("OK"));
    }

    private boolean validCode(String code) {
        for (JsonElement c : settings.server.getAsJsonArray("corporateCodes")) {
            if (c.getAsString().equalsIgnoreCase(code)) return true;
        }
        return false;
    }

    // ---- requests

    StandInServer.Reply requestDriver(Passenger p, JsonObject body) {
        String code = text(body, "corporateCode");
        if (code != null && !code.isEmpty() && !validCode(code)) {
            return StandInServer.Reply.error(400, 1030, "This corporate code is not valid.");
        }
        Job job = new Job("HIRE", p, text(body, "vehicleType"), body.getAsJsonObject("location"),
                text(body, "locationDescription"), null, null, null, body);
        return created(job);
    }

    StandInServer.Reply requestCourier(Passenger p, JsonObject body) {
        String code = text(body, "corporateCode");
        if (code != null && !code.isEmpty() && !validCode(code)) {
            return StandInServer.Reply.error(400, 1030, "This corporate code is not valid.");
        }
        JsonObject recipient = body.getAsJsonObject("recipient");
        Job job = new Job("COURIER", p, text(body, "vehicleType"), body.getAsJsonObject("pickupLocation"),
                text(body, "approxPickupAddress"), body.getAsJsonObject("dropOffLocation"), text(body, "approxDropOffAddress"),
                recipient == null ? null : text(recipient, "name"), body);
        return created(job);
    }

    StandInServer.Reply requestShop(Passenger p, JsonObject body) {
        JsonObject pickup = body.getAsJsonArray("pickupList").get(0).getAsJsonObject();
        JsonObject drop = body.getAsJsonObject("dropOff");
        Job job = new Job("SHOP", p, "BIKE_BOX", pickup.getAsJsonObject("geoLocation"), text(pickup, "exactAddress"),
                drop.getAsJsonObject("geoLocation"), text(drop, "approxAddress"), p.name, body);
        return created(job);
    }

    private StandInServer.Reply created(Job job) {
        jobs.put(job.id, job);
        JsonObject data = new JsonObject();
        data.addProperty("jobId", job.id);
        return StandInServer.Reply.data(data);
    }

    // ---- the job's life

    StandInServer.Reply jobStatus(Passenger p, String jobId, boolean progress) {
        Job job = jobs.get(jobId);
        if (job == null || job.passenger != p) return StandInServer.Reply.error(404, 1040, "No such job.");
        step(job);
        JsonObject data = new JsonObject();
        data.addProperty("jobId", job.id);
        data.addProperty("jobStatus", job.status);
        if (job.vehicle != null) {
            int minutes = minutes(distanceKm(job.vehicle.latitude, job.vehicle.longitude, job.pickupLat, job.pickupLng));
            data.addProperty("driverArrivalTime", String.valueOf(minutes));
            if (progress) {
                data.add("driverLocation", location(job.vehicle.latitude, job.vehicle.longitude));
            } else {
                data.add("driver", job.vehicle.driver);
                data.add("vehicle", job.vehicle.vehicle);
            }
        }
        return StandInServer.Reply.data(data);
    }

    /** Moves a job one step on. */
    void step(Job job) {
        switch (job.status) {
            case "REQUESTED":
            case "QUEUED":
                List<Vehicle> free = freeNear(job.vehicleType, job.pickupLat, job.pickupLng);
                if (!free.isEmpty()) {
                    job.vehicle = free.get(0);
                    job.vehicle.busyWith = job;
                    job.status = "DRIVER_ACCEPTED";
                } else {
                    job.status = job.type.equals("HIRE") ? "CANCELLED_NO_DRIVERS" : "QUEUED";
                }
                break;
            case "DRIVER_ACCEPTED":
                Vehicle v = job.vehicle;
                if (distanceKm(v.latitude, v.longitude, job.pickupLat, job.pickupLng) / 2 < ARRIVED_KM) {
                    v.latitude = job.pickupLat;
                    v.longitude = job.pickupLng;
                    job.status = "DRIVER_ARRIVED";
                } else {
                    v.latitude = (v.latitude + job.pickupLat) / 2;
                    v.longitude = (v.longitude + job.pickupLng) / 2;
                }
                break;
            case "DRIVER_ARRIVED":
                job.status = "IN_PROGRESS";
                break;
            case "IN_PROGRESS":
                // A taxi has no destination here: the stand-in's ride goes about 3 km north.
                job.endLat = job.dropLat != null ? job.dropLat : job.pickupLat + TAXI_TRIP_DEGREES;
                job.endLng = job.dropLng != null ? job.dropLng : job.pickupLng;
                job.vehicle.latitude = job.endLat;
                job.vehicle.longitude = job.endLng;
                job.fare = fare(job.vehicleType, distanceKm(job.pickupLat, job.pickupLng, job.endLat, job.endLng));
                job.completedAt = System.currentTimeMillis();
                job.status = "COMPLETED";
                break;
            case "COMPLETED":
                job.vehicle.busyWith = null;
                job.status = "CLOSED";
                break;
            default:
                break;
        }
    }

    StandInServer.Reply summary(Passenger p, String jobId) {
        Job job = jobs.get(jobId);
        if (job == null || job.passenger != p) return StandInServer.Reply.error(404, 1040, "No such job.");
        if (job.fare == null) return StandInServer.Reply.error(400, 1050, "This job is not completed yet.");
        JsonObject data = new JsonObject();
        data.addProperty("jobFare", job.fare);
        data.addProperty("jobType", job.type);
        if (!job.type.equals("HIRE")) {
            JsonObject delivery = new JsonObject();
            delivery.addProperty("jobFare", job.fare);
            delivery.addProperty("receivedBy", job.recipient);
            delivery.addProperty("receivedAt", String.valueOf(job.completedAt));
            delivery.addProperty("receiverSignature", signature(job.recipient));
            data.add("courierJobSummary", delivery);
            data.add("shopJobSummary", delivery);
        }
        return StandInServer.Reply.data(data);
    }

    StandInServer.Reply feedback(Passenger p, String jobId, JsonObject body) {
        Job job = jobs.get(jobId);
        if (job == null || job.passenger != p) return StandInServer.Reply.error(404, 1040, "No such job.");
        job.feedback = body;
        return StandInServer.Reply.data(new com.google.gson.JsonPrimitive("Thank you for your feedback."));
    }

    StandInServer.Reply cancel(Passenger p, String jobId) {
        Job job = jobs.get(jobId);
        if (job == null || job.passenger != p) return StandInServer.Reply.error(404, 1040, "No such job.");
        if (ENDED.contains(job.status)) return StandInServer.Reply.error(400, 1050, "This job has already ended.");
        if (job.vehicle != null) job.vehicle.busyWith = null;
        job.status = "PASSENGER_CANCELLED";
        return StandInServer.Reply.data(new JsonObject());
    }

    // ---- places

    JsonObject autocomplete(String input) {
        JsonArray predictions = new JsonArray();
        String needle = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            String description = text(place, "name") + ", " + text(place, "address");
            if (needle.isEmpty() || !description.toLowerCase(Locale.ROOT).contains(needle)) continue;
            JsonArray terms = new JsonArray();
            int offset = 0;
            for (String part : description.split(", ")) {
                JsonObject term = new JsonObject();
                term.addProperty("offset", offset);
                term.addProperty("value", part);
                terms.add(term);
                offset += part.length() + 2;
            }
            // Each prediction carries only place_id, description and terms in this stub, unlike
            // the Google Places Autocomplete API, whose predictions also carry fields such as
            // matched_substrings, structured_formatting and types.
            JsonObject prediction = new JsonObject();
            prediction.addProperty("place_id", text(place, "placeId"));
            prediction.addProperty("description", description);
            prediction.add("terms", terms);
            predictions.add(prediction);
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        o.add("predictions", predictions);
        return o;
    }

    // ---- helpers

    private List<Vehicle> freeNear(String type, double lat, double lng) {
        double radius = settings.server.get("nearbyRadiusKm").getAsDouble();
        List<Vehicle> near = new ArrayList<>();
        for (Vehicle v : fleet) {
            if (v.type.equals(type) && v.busyWith == null && distanceKm(v.latitude, v.longitude, lat, lng) <= radius) near.add(v);
        }
        near.sort(Comparator.comparingDouble(v -> distanceKm(v.latitude, v.longitude, lat, lng)));
        return near;
    }

    private JsonObject rate(String vehicleType) {
        JsonObject rate = rates.getAsJsonObject(vehicleType);
        if (rate == null) throw new IllegalArgumentException("No rate for " + vehicleType);
        return rate;
    }

    /** Base fare up to the base distance, then the rate for every further kilometre. */
    String fare(String vehicleType, double km) {
        JsonObject rate = rate(vehicleType);
        double extra = Math.max(0, km - rate.get("baseDistance").getAsDouble());
        return String.format(Locale.US, "%.2f", rate.get("baseFare").getAsDouble() + extra * rate.get("ratePerKm").getAsDouble());
    }

    private int minutes(double km) {
        return (int) Math.ceil(km / settings.server.get("averageSpeedKmh").getAsDouble() * 60);
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("latitude", lat);
        o.addProperty("longitude", lng);
        return o;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The receiver's signature: a stroke drawn from their name, as a Base64 PNG. */
    private static String signature(String name) {
        BufferedImage image = new BufferedImage(160, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(2));
        String seed = name == null ? "x" : name;
        int x = 10;
        int y = 30;
        for (char c : seed.toCharArray()) {
            int nx = x + 8;
            int ny = 10 + (c * 7) % 40;
            g.drawLine(x, y, nx, ny);
            x = nx;
            y = ny;
        }
        g.dispose();
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
