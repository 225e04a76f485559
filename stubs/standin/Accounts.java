/*
 * Stand-in servers (not part of the app): the drivers known to both stand-ins, read from
 * stubs/standin/data/drivers.json and kept in memory. The dispatch stand-in checks log-ins against
 * them; the HTTP stand-in serves their info, ratings, states and locations and adds the drivers
 * that finish the registration.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Driver accounts as JSON objects with the keys of drivers.json: call_sign, password, driver_id,
 * uuid, company_id, state, free, lat, lng and info (the driver info the HTTP stand-in serves).
 */
public class Accounts {

    private final List<JsonObject> accounts = new ArrayList<>();

    public Accounts() throws IOException {
        for (JsonElement element : StandIns.json("drivers.json").getAsJsonArray()) {
            accounts.add(element.getAsJsonObject());
        }
    }

    /**
     * The account of a call sign, or null.
     */
    public synchronized JsonObject get(String callSign) {
        for (JsonObject account : accounts) {
            if (account.get("call_sign").getAsString().equals(callSign)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The account whose call sign and password match, or null.
     */
    public synchronized JsonObject check(String callSign, String password) {
        JsonObject account = get(callSign);
        if (account != null && account.get("password").getAsString().equals(password)) {
            return account;
        }
        return null;
    }

    /**
     * The account of a company whose driver info has this phone, or null.
     */
    public synchronized JsonObject byPhone(int companyId, String phone) {
        for (JsonObject account : accounts) {
            JsonObject info = account.getAsJsonObject("info");
            if (account.get("company_id").getAsInt() == companyId && info.has("phone")
                    && digits(info.get("phone").getAsString()).equals(digits(phone))) {
                return account;
            }
        }
        return null;
    }

    public synchronized List<JsonObject> all() {
        return new ArrayList<>(accounts);
    }

    /**
     * Adds a driver with the next free call sign and a new four-digit password and returns the
     * account.
     */
    public synchronized JsonObject add(int companyId, String name, String phone, String car) {
        int callSign = 0;
        int driverId = 0;
        for (JsonObject account : accounts) {
            callSign = Math.max(callSign, account.get("call_sign").getAsInt());
            driverId = Math.max(driverId, account.get("driver_id").getAsInt());
        }
        callSign++;
        driverId++;

        JsonObject info = new JsonObject();
        info.addProperty("balance", 0);
        info.addProperty("company_id", companyId);
        info.addProperty("rating", 0);
        info.addProperty("name", name);
        info.addProperty("phone", phone);
        info.addProperty("car", car);
        info.addProperty("rating_position", accounts.size() + 1);

        JsonObject account = new JsonObject();
        account.addProperty("call_sign", String.valueOf(callSign));
        account.addProperty("password", String.valueOf(1000 + new Random(callSign).nextInt(9000)));
        account.addProperty("driver_id", driverId);
        account.addProperty("uuid", UUID.randomUUID().toString());
        account.addProperty("company_id", companyId);
        account.addProperty("state", 0);
        account.addProperty("free", false);
        account.add("info", info);
        accounts.add(account);
        return account;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }
}
