// Stand-in for the app's servers: the driver API (sign-up, sessions, location, bookings, messages, country data), state in memory.
package standin.server;

import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solvovo.tappsista.utils.ParamKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Drivers sign up (approved by the operator), check in with cedula and password and get a session key; they
 * report where they are and whether they are free. A passenger's booking is offered once to each free driver
 * near it (or whose position isn't known yet): by push when the driver has a push token, else in the driver's
 * next location report. The first driver to accept it (upstream push, or arrive/confirm on an open booking)
 * takes it; then arrive, confirm (the passenger's pickup code), finish, rate, problem and the taximeter report
 * answer by the booking's state.
 */
final class DriverApi {

    static final String OPEN = "OPEN";
    static final String ACCEPTED = "ACCEPTED";
    static final String ARRIVED = "ARRIVED";
    static final String ON_BOARD = "ON_BOARD";
    static final String FINISHED = "FINISHED";
    static final String CANCELLED_BY_PASSENGER = "CANCELLED_BY_PASSENGER";
    static final String CANCELLED_BY_DRIVER = "CANCELLED_BY_DRIVER";

    /** Bookings are offered within this distance of the driver, which the location reply also tells the app. */
    private static final double RADIUS_KM = 5;
    /** Seconds between the app's location reports, as the location replies ask. */
    private static final int UPDATE_SECONDS = 30;
    private static final String STATUS_PAGE = "https://api.rides.example/api/v3/driverapp/drivers/statistics";
    private static final String TUTORIAL_PAGE = "http://static.ridehail.example/driverapp/tutorial.html";
    /** Problems after which the driver gives the booking up (address not found, client not found, stranded). */
    private static final Set<String> CANCELLING_PROBLEMS = new HashSet<>(Arrays.asList("3", "4", "6"));
    private static final String[] CITIES = {"Bogotá", "Medellin", "Cali", "Barranquilla", "Cartagena", "Bucaramanga",
            "Pereira", "Manizales", "Armenia"};
    private static final String[] FEATURES = {"tappsista_superstar", "accept_bookings_automatically"};

    static final class Driver {
        int id;
        String cedula;
        String password;
        String firstName;
        String lastName;
        String phone;
        String phone2;
        String email;
        String plates;
        int cityId;
        boolean approved;
        /** The session key while checked in, else null. */
        String key;
        String pushToken;
        int availability = 1;
        /** The account's charge status (1 paid up) and its message, told in every location reply. */
        int chargeStatus = 1;
        String chargeMessage = "";
        boolean located;
        double lat;
        double lon;
        /** The booking the driver has taken and not yet finished or given up. */
        Booking booking;
        /** A taken booking the passenger cancelled, still to be told in a location reply. */
        Booking cancelled;
        final List<JSONObject> messages = new ArrayList<>();
        final Set<String> features = new LinkedHashSet<>();
        final Set<String> photos = new LinkedHashSet<>();
        int finishedTrips;
    }

    static final class Booking {
        int id;
        String key;
        String code;
        double lat;
        double lon;
        String address;
        String passenger;
        String state = OPEN;
        Driver driver;
        String eta;
        boolean codeOverridden;
        final Set<Integer> offeredTo = new HashSet<>();
        /** The driver a direct booking was asked of by name (offered to no other), and its payment method code. */
        Driver directTo;
        String payment;
        final List<String> problems = new ArrayList<>();
        Map<String, String> finish;
        String rating;
        JSONObject taximeter;
    }

    private static final Map<String, Driver> drivers = new LinkedHashMap<>();
    private static final Map<String, Booking> bookings = new LinkedHashMap<>();
    private static final Map<String, JSONObject> migrations = new HashMap<>();
    private static final Set<String> referredPhones = new HashSet<>();
    private static final Random random = new Random();
    private static int nextDriverId = 1001;
    private static int nextBookingId = 5001;
    private static int nextMessageId = 1;

    private DriverApi() {
    }

    static synchronized void reset() {
        drivers.clear();
        bookings.clear();
        migrations.clear();
        referredPhones.clear();
    }

    // ---- the other side's calls

    static synchronized Driver register(String cedula, String password, String firstName, String lastName, String phone,
                                        String phone2, String email, String plates, int cityId) {
        Driver d = new Driver();
        d.id = nextDriverId++;
        d.cedula = cedula;
        d.password = password;
        d.firstName = firstName;
        d.lastName = lastName;
        d.phone = phone;
        d.phone2 = phone2;
        d.email = email;
        d.plates = plates;
        d.cityId = cityId;
        drivers.put(cedula, d);
        return d;
    }

    static synchronized int driverId(String cedula) {
        return driver(cedula).id;
    }

    static synchronized void approve(String cedula) {
        driver(cedula).approved = true;
    }

    static synchronized void grantFeature(String cedula, String feature) {
        driver(cedula).features.add(feature);
    }

    static synchronized void setMigrationData(String driverId, String previousBrandId, String easyId, String document,
                                              boolean overlap) {
        migrations.put(driverId, obj("previous_brand_id", previousBrandId, "easy_id", easyId, "document", document,
                "overlap", overlap));
    }

    static synchronized String[] createBooking(double lat, double lon, String address, String passenger) {
        Booking b = new Booking();
        b.id = nextBookingId++;
        b.key = String.valueOf(b.id);
        b.code = String.format("%02d", random.nextInt(100));
        b.lat = lat;
        b.lon = lon;
        b.address = address;
        b.passenger = passenger;
        bookings.put(b.key, b);
        for (Driver d : drivers.values()) {
            if (d.pushToken != null && isFreeNear(d, b)) {
                Bundle data = new Bundle();
                data.putString("action", "a");
                data.putString("key", b.key);
                data.putString("latitude", String.valueOf(b.lat));
                data.putString("longitude", String.valueOf(b.lon));
                data.putString("approx_address", b.address);
                data.putString("id", String.valueOf(b.id));
                GoogleCloudMessaging.push(d.pushToken, data);
                b.offeredTo.add(d.id);
            }
        }
        return new String[] {b.key, b.code};
    }

    /** A passenger asks the driver by name for a ride there: told to that driver alone, in the next location report. */
    static synchronized String[] directBooking(String cedula, double lat, double lon, String passenger, String payment) {
        Booking b = new Booking();
        b.id = nextBookingId++;
        b.key = String.valueOf(b.id);
        b.code = String.format("%02d", random.nextInt(100));
        b.lat = lat;
        b.lon = lon;
        b.address = "";
        b.passenger = passenger;
        b.directTo = driver(cedula);
        b.payment = payment;
        bookings.put(b.key, b);
        return new String[] {b.key, b.code};
    }

    static synchronized void cancelBooking(String key) {
        Booking b = booking(key);
        if (b.state.equals(FINISHED) || b.state.startsWith("CANCELLED")) {
            return;
        }
        b.state = CANCELLED_BY_PASSENGER;
        if (b.driver != null && b.driver.booking == b) {
            b.driver.booking = null;
            b.driver.cancelled = b;
        }
    }

    static synchronized String bookingState(String key) {
        return booking(key).state;
    }

    static synchronized void setCharge(String cedula, int status, String message) {
        Driver d = driver(cedula);
        d.chargeStatus = status;
        d.chargeMessage = message;
    }

    static synchronized void messageDriver(String cedula, int type, String text) {
        driver(cedula).messages.add(obj("message_type", type, "message", text, "id", nextMessageId++));
    }

    static synchronized void pushText(String cedula, String text) {
        Driver d = driver(cedula);
        if (d.pushToken == null) {
            throw new IllegalStateException("driver " + cedula + " has no push token");
        }
        Bundle data = new Bundle();
        data.putString("action", "b");
        data.putString("text", text);
        data.putString("image", "");
        data.putString("id", String.valueOf(nextMessageId++));
        GoogleCloudMessaging.push(d.pushToken, data);
    }

    /** An upstream message from a phone: "invitation_accepted" takes the booking for the phone's driver. */
    static synchronized void upstream(Bundle message) {
        if (!"invitation_accepted".equals(message.getString("action"))) {
            return;
        }
        Driver d = null;
        for (Driver candidate : drivers.values()) {
            if (candidate.pushToken != null && candidate.pushToken.equals(message.getString("from"))) {
                d = candidate;
            }
        }
        Booking b = bookings.get(message.getString("booking_key"));
        if (d != null && d.key != null && take(b, d) != null) {
            b.eta = message.getString("eta");
        }
    }

    private static Driver driver(String cedula) {
        Driver d = drivers.get(cedula);
        if (d == null) {
            throw new IllegalArgumentException("no driver with cedula " + cedula);
        }
        return d;
    }

    private static Booking booking(String key) {
        Booking b = bookings.get(key);
        if (b == null) {
            throw new IllegalArgumentException("no booking " + key);
        }
        return b;
    }

    // ---- the app's calls

    static synchronized void handle(String endpoint, StandInServer.Call call) throws Exception {
        Driver d = byKey(call.param("driver_key"));
        Booking b = call.param("booking_key") == null ? null : bookings.get(call.param("booking_key"));
        switch (endpoint) {
            case "countryconfig":
                call.json(countryConfig());
                break;
            case "cities": {
                JSONArray cities = new JSONArray();
                for (int i = 0; i < CITIES.length; i++) {
                    cities.put(obj("id", i + 1, "name", CITIES[i]));
                }
                call.json(cities);
                break;
            }
            case "register":
                call.json(register(call));
                break;
            case "checkin":
                call.json(checkin(call));
                break;
            case "passwordrestore": {
                Driver named = drivers.get(call.param("cedula"));
                boolean known = named != null && named.email != null && named.email.equalsIgnoreCase(call.param("email"));
                call.json(obj("status", known ? 1 : 0));
                break;
            }
            case "logoutdriver":
                if (d != null) {
                    d.key = null;
                    d.pushToken = null;
                }
                call.json(obj("status", d != null ? 1 : 0));
                break;
            case "gcmupdate":
                if (d != null) {
                    d.pushToken = call.param("gcm_key");
                }
                call.json(obj("status", d != null ? 1 : 0));
                break;
            case "location":
                call.json(location(call, d));
                break;
            case "updatelocation":
                locate(d, call);
                call.json(d == null ? obj("status", 2, "updatetime", UPDATE_SECONDS)
                        : obj("status", 1, "availability", d.availability, "updatetime", UPDATE_SECONDS));
                break;
            case "busy":
                if (d != null && ("1".equals(call.param("busy")) || "2".equals(call.param("busy")))) {
                    d.availability = Integer.parseInt(call.param("busy"));
                }
                call.json(d == null ? obj("status", 2) : obj("status", 1, "availability", d.availability));
                break;
            case "requestrides":
                call.json(requestRides(call, d));
                break;
            case "preferences":
                preferences(call);
                break;
            case "referral":
                call.json(obj("status", referral(call, d)));
                break;
            case "imageupload": {
                Driver owner = byId(call.param("driver_id"));
                if (owner != null) {
                    owner.photos.add(call.param("image_type"));
                }
                call.json(obj("status", owner != null ? 1 : 2));
                break;
            }
            case "savepushmetrics":
                call.json(obj("status", d != null ? 1 : 0));
                break;
            case "confirm":
                confirm(call, d, b);
                break;
            case "arrive":
                call.json(obj("status", arrive(d, b)));
                break;
            case "problem":
                call.json(obj("status", problem(call, d, b)));
                break;
            case "finishbooking":
                call.json(obj("status", finish(call, b)));
                break;
            case "ratepassenger":
                if (b != null) {
                    b.rating = call.param("rate");
                }
                call.json(obj("status", b != null ? 1 : 0));
                break;
            case "taximeter":
                if (b == null) {
                    call.json(404, obj("status", 0));
                } else {
                    b.taximeter = new JSONObject(new String(call.body, StandardCharsets.UTF_8));
                    call.json(obj("status", 1));
                }
                break;
            case "migration": {
                JSONObject data = migrations.get(call.path.substring("/migration/driver/".length()));
                call.json(data == null ? 404 : 200, data == null ? obj("error", "no migration data") : data);
                break;
            }
            case "statistics":
                statusPage(call);
                break;
            case "passengerbooking": {
                String[] booked = createBooking(Double.parseDouble(call.param("lat")), Double.parseDouble(call.param("lon")),
                        call.param("address"), call.param("passenger"));
                call.json(obj("status", 1, "booking_key", booked[0], "security_code", booked[1]));
                break;
            }
            case "cancel":
                if (b != null) {
                    cancelBooking(b.key);
                }
                call.json(obj("status", b != null ? 1 : 0));
                break;
            default:
                call.json(404, obj("error", "no such endpoint: " + call.path));
                break;
        }
    }

    private static JSONObject register(StandInServer.Call call) throws Exception {
        String cedula = call.param(ParamKeys.ProfileFormKeys.ID_NUMBER);
        String password = call.param(ParamKeys.ProfileFormKeys.PASSWORD);
        String firstName = call.param(ParamKeys.ProfileFormKeys.FIRST_NAME);
        String city = call.param(ParamKeys.ProfileFormKeys.CITY_ID);
        if (isEmpty(cedula) || isEmpty(password) || isEmpty(firstName) || city == null || !city.matches("\\d+")) {
            return obj("status", 5);
        }
        if (drivers.containsKey(cedula)) {
            return obj("status", 2, "registered_message", "Ya existe un registro con la cédula " + cedula + ".",
                    "tutorial_url", TUTORIAL_PAGE);
        }
        Driver d = register(cedula, password, firstName, call.param(ParamKeys.ProfileFormKeys.LAST_NAME),
                call.param(ParamKeys.ProfileFormKeys.PHONE), call.param(ParamKeys.ProfileFormKeys.PHONE_2),
                call.param(ParamKeys.ProfileFormKeys.EMAIL), call.param(ParamKeys.ProfileFormKeys.PLATES),
                Integer.parseInt(city));
        return obj("status", 1, "id", d.id);
    }

    private static JSONObject checkin(StandInServer.Call call) throws Exception {
        Driver d = drivers.get(call.param(ParamKeys.ExtraKeys.ID_NUMBER));
        if (d == null || !d.password.equals(call.param(ParamKeys.ExtraKeys.PASSWORD))) {
            return obj("status", -1, "message", "Cédula o contraseña incorrecta.", "update", "1", "charge_status", 1);
        }
        if (!d.approved) {
            return obj("status", 1, "message", "Tu registro está en revisión. Envía las fotos de tus documentos.",
                    "update", "1", "charge_status", 1, "id", d.id);
        }
        d.key = UUID.randomUUID().toString().replace("-", "");
        d.availability = 1;
        return obj("status", 2, "message", "Bienvenido " + d.firstName, "update", "1", "charge_status", 1,
                "charge_message", "", "id", d.id, "first_name", d.firstName, "last_name", d.lastName,
                "driver_key", d.key, "email", d.email, "phone_number", d.phone, "driver_status_url", STATUS_PAGE,
                "salesman", "0", "city", d.cityId, "request_rides", 1, "taximeter", rates().toString(), "st", "1");
    }

    /**
     * The driver's status; the location service's own report (it carries invitation_count) also gets a booking
     * cancelled by its passenger (status 7), else the bookings near the reported position not yet offered
     * (status 3), and the operator's messages.
     */
    private static JSONObject location(StandInServer.Call call, Driver d) throws Exception {
        if (d == null) {
            return obj("status", 2, "updatetime", UPDATE_SECONDS);
        }
        boolean service = call.param("invitation_count") != null;
        boolean located = locate(d, call);
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/Bogota"));
        JSONObject reply = obj("status", 1, "updatetime", UPDATE_SECONDS, "location_radius", RADIUS_KM,
                "night_extra", now.getHour() > 20 || now.getHour() < 6 ? 1 : 0, "charge_status", d.chargeStatus,
                "charge_message", d.chargeMessage);
        JSONArray messages = new JSONArray();
        if (service) {
            for (JSONObject message : d.messages) {
                messages.put(message);
            }
            d.messages.clear();
            if (d.cancelled != null) {
                reply.put("status", 7);
                reply.put("booking_id", d.cancelled.key);
                d.cancelled = null;
            } else if (directOffer(d) != null) {
                Booking b = directOffer(d);
                b.offeredTo.add(d.id);
                reply.put("status", 3);
                reply.put("direct", obj("id", b.id, "name", b.passenger, "payment_method", b.payment));
            } else if (located) {
                JSONArray offers = new JSONArray();
                for (Booking b : bookings.values()) {
                    if (!b.offeredTo.contains(d.id) && isFreeNear(d, b)) {
                        b.offeredTo.add(d.id);
                        offers.put(bookingJson(b));
                    }
                }
                if (offers.length() > 0) {
                    JSONObject first = offers.getJSONObject(0);
                    reply.put("status", 3);
                    for (String field : new String[] {"booking_id", "approx_address", "lat", "lon"}) {
                        reply.put(field, first.get(field));
                    }
                    reply.put("bookings", offers);
                }
            }
        }
        reply.put("messages", messages);
        reply.put("broadcast_messages", new JSONArray());
        return reply;
    }

    private static JSONObject requestRides(StandInServer.Call call, Driver d) throws Exception {
        if (d == null) {
            return obj("status", 2);
        }
        locate(d, call);
        Set<String> shown = new HashSet<>();
        if (call.param("shownBookingKeys") != null) {
            JSONArray keys = new JSONArray(call.param("shownBookingKeys"));
            for (int i = 0; i < keys.length(); i++) {
                shown.add(keys.getString(i));
            }
        }
        JSONArray found = new JSONArray();
        for (Booking b : bookings.values()) {
            if (!shown.contains(b.key) && isFreeNear(d, b)) {
                b.offeredTo.add(d.id);
                found.put(bookingJson(b).toString());
            }
        }
        return obj("status", 1, "bookings", found);
    }

    private static void preferences(StandInServer.Call call) throws Exception {
        String[] words = call.path.split("/");
        Driver d = byKey(words[words.length - 2]);
        if (d == null) {
            call.json(404, obj("error", "no such driver"));
            return;
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < FEATURES.length; i++) {
            if (d.features.contains(FEATURES[i])) {
                items.put(obj("id", i + 1, "name", FEATURES[i]));
            }
        }
        call.json(items);
    }

    private static int referral(StandInServer.Call call, Driver d) {
        String phone = call.param("phone_number");
        if (d == null || isEmpty(phone)) {
            return 0;
        }
        for (Driver other : drivers.values()) {
            if (phone.equals(other.phone)) {
                return 2;
            }
        }
        return referredPhones.add(phone) ? 1 : 2;
    }

    /** Confirms the pickup with the passenger's code ("code_override" after the driver's failed tries): 200, or an error. */
    private static void confirm(StandInServer.Call call, Driver d, Booking b) throws Exception {
        if (d == null) {
            call.json(401, obj("status", 0, "message", "no session"));
        } else if (b == null) {
            call.json(404, obj("status", 0, "message", "no such booking"));
        } else if (take(b, d) == null) {
            noteCancelSeen(d, b);
            call.json(409, obj("status", 3, "message", "booking not yours"));
        } else if (b.state.equals(ON_BOARD)) {
            call.json(obj("status", 1));
        } else {
            String code = call.param("security_code");
            boolean override = "code_override".equals(code);
            if (!override && !b.code.equals(code)) {
                call.json(400, obj("status", 0, "message", "wrong code"));
                return;
            }
            b.state = ON_BOARD;
            b.codeOverridden = override;
            call.json(obj("status", 1));
        }
    }

    /** 1 arrived, 3 when the booking is gone (cancelled, or another driver's). */
    private static int arrive(Driver d, Booking b) {
        if (d == null) {
            return 0;
        }
        if (take(b, d) == null) {
            noteCancelSeen(d, b);
            return 3;
        }
        if (b.state.equals(ACCEPTED)) {
            b.state = ARRIVED;
        }
        locateAt(d, b.lat, b.lon);
        return 1;
    }

    /** 1 recorded (and the booking given up for a cancelling problem), 3 when the booking is gone already. */
    private static int problem(StandInServer.Call call, Driver d, Booking b) {
        if (d == null) {
            return 0;
        }
        if (take(b, d) == null) {
            noteCancelSeen(d, b);
            return 3;
        }
        b.problems.add(call.param("problem_id"));
        if (CANCELLING_PROBLEMS.contains(call.param("problem_id"))) {
            b.state = CANCELLED_BY_DRIVER;
            d.booking = null;
        }
        return 1;
    }

    /** 1 finished, 2 finished before, 3 cancelled, 4 no such booking or passenger not on board. */
    private static int finish(StandInServer.Call call, Booking b) {
        if (b == null) {
            return 4;
        }
        if (b.state.equals(FINISHED)) {
            return 2;
        }
        if (b.state.startsWith("CANCELLED")) {
            return 3;
        }
        if (!b.state.equals(ON_BOARD)) {
            return 4;
        }
        b.state = FINISHED;
        b.finish = new LinkedHashMap<>(call.params);
        b.driver.booking = null;
        b.driver.finishedTrips++;
        return 1;
    }

    private static void statusPage(StandInServer.Call call) throws Exception {
        String[] words = call.path.split("/");
        Driver d = byKey(words[words.length - 1]);
        if (d == null) {
            call.reply(404, "text/html; charset=utf-8", "<html><body>Sesión no válida</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String page = "<html><body><h1>" + html(d.firstName + " " + d.lastName) + "</h1>"
                + "<p>Cédula: " + html(d.cedula) + "</p><p>Placa: " + html(d.plates) + "</p>"
                + "<p>Ciudad: " + html(d.cityId >= 1 && d.cityId <= CITIES.length ? CITIES[d.cityId - 1] : "") + "</p>"
                + "<p>Carreras terminadas: " + d.finishedTrips + "</p>"
                + "<p>Foto de perfil: " + (d.photos.contains("1") ? "sí" : "no") + "</p></body></html>";
        call.reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // ---- state helpers

    /** The booking, now the driver's: an open one is taken; null when it is gone or another driver's. */
    private static Booking take(Booking b, Driver d) {
        if (b == null) {
            return null;
        }
        if (b.state.equals(OPEN) && d.booking == null) {
            b.state = ACCEPTED;
            b.driver = d;
            d.booking = b;
            return b;
        }
        boolean active = b.state.equals(ACCEPTED) || b.state.equals(ARRIVED) || b.state.equals(ON_BOARD);
        return active && b.driver == d ? b : null;
    }

    /** The driver learnt that the passenger cancelled: no location reply needs to tell it again. */
    private static void noteCancelSeen(Driver d, Booking b) {
        if (d.cancelled == b) {
            d.cancelled = null;
        }
    }

    /** A direct booking for the driver not yet told, or null. */
    private static Booking directOffer(Driver d) {
        for (Booking b : bookings.values()) {
            if (b.directTo == d && !b.offeredTo.contains(d.id) && isFreeNear(d, b)) {
                return b;
            }
        }
        return null;
    }

    private static boolean isFreeNear(Driver d, Booking b) {
        return b.state.equals(OPEN) && d.key != null && d.approved && d.booking == null && d.availability == 1
                && (b.directTo == null || b.directTo == d)
                && (!d.located || kilometres(d.lat, d.lon, b.lat, b.lon) <= RADIUS_KM);
    }

    /** Takes the position from lat/lon parameters; whether the call carried one. */
    private static boolean locate(Driver d, StandInServer.Call call) {
        try {
            double lat = Double.parseDouble(call.param("lat"));
            double lon = Double.parseDouble(call.param("lon"));
            if (d != null && lat != 0 && lon != 0) {
                locateAt(d, lat, lon);
                return true;
            }
        } catch (NullPointerException | NumberFormatException ignored) {
            // no position in this call
        }
        return false;
    }

    private static void locateAt(Driver d, double lat, double lon) {
        d.located = true;
        d.lat = lat;
        d.lon = lon;
    }

    static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Driver byKey(String key) {
        for (Driver d : drivers.values()) {
            if (d.key != null && d.key.equals(key)) {
                return d;
            }
        }
        return null;
    }

    private static Driver byId(String id) {
        for (Driver d : drivers.values()) {
            if (String.valueOf(d.id).equals(id)) {
                return d;
            }
        }
        return null;
    }

    private static JSONObject bookingJson(Booking b) throws Exception {
        return obj("booking_id", b.key, "approx_address", b.address, "lat", String.valueOf(b.lat), "lon", String.valueOf(b.lon));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty() || text.equals("null");
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    // ---- the country's data

    private static JSONObject countryConfig() throws Exception {
        JSONArray polygon = new JSONArray();
        double[][] corners = {{12.6, -79.1}, {12.6, -66.8}, {-4.3, -66.8}, {-4.3, -79.1}};
        for (double[] corner : corners) {
            polygon.put(obj("lat", corner[0], "lon", corner[1]));
        }
        JSONArray documents = new JSONArray();
        String[][] names = {{"Cédula", "cedula"}, {"Licencia de conducción", "licencia"},
                {"Tarjeta de propiedad", "tarjeta_propiedad"}, {"SOAT", "soat"}};
        for (String[] name : names) {
            documents.put(obj("name", name[0], "file_name", name[1]));
        }
        JSONObject config = obj("url_base", "https://api.rides.example", "num_emergency", "123",
                "num_support", "6015550100", "country_abbreviation", "CO", "country_code", 57, "polygon", polygon,
                "bucket_name", CloudApi.PHOTOS_BUCKET, "bucket_name_documents", CloudApi.DOCUMENTS_BUCKET,
                "register_documents", documents,
                "currency", obj("format", "#,###", "name", "peso", "precision", 0, "unit", "$", "separator", ".", "decimal", ","));
        return obj("version", 1, "country", new JSONArray().put(obj("name", "colombia", "config", config)));
    }

    /** The taximeter's rates and the zones (airport, bus terminal) with their own start charge. */
    private static JSONObject rates() throws Exception {
        JSONObject rates = obj("chargeDistance", 100, "chargeTime", 30, "minumumFare", 4800, "chargeUnitPrice", 95,
                "nightHolidayCharge", 2500, "homePickUp", 900, "messagingService", 5000);
        JSONObject airport = obj("startCharge", 4800, "coordinates", square(4.7016, -74.1469, 0.02));
        JSONObject terminal = obj("startCharge", 600, "coordinates", square(4.6581, -74.1157, 0.005));
        return obj("rates", rates, "specialRates",
                obj("airport", new JSONArray().put(airport), "terminal", new JSONArray().put(terminal)));
    }

    private static JSONArray square(double lat, double lon, double half) {
        JSONArray points = new JSONArray();
        points.put(obj("lat", lat - half, "lon", lon - half));
        points.put(obj("lat", lat - half, "lon", lon + half));
        points.put(obj("lat", lat + half, "lon", lon + half));
        points.put(obj("lat", lat + half, "lon", lon - half));
        return points;
    }
}
