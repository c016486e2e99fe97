/*
 * Turns a geofence list JSON string into a GeofencesResponse using one shared Gson instance. Plain
 * fields bind by their @SerializedName keys, and dates follow one fixed pattern. Any field
 * declared as ElderexOpenInterval goes through IntervalDeserializer instead. That deserializer
 * reads the "week", "breaks" and "specific_days" objects into three lists of ElderexTimeInWeek,
 * tagged WEEK, BREAKS and SPECIFIC.
 */
package com.elderex.sdk.geofence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.elderex.sdk.ElderexOpenInterval;
import com.elderex.sdk.dto.GeofencesResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ParseException;
import unnamed.Parser;

public class GsonGeofencesResponseParser implements Parser<GeofencesResponse> {
    /**
     * Dates carry milliseconds but no zone, so they parse in the device's default time zone. The
     * adapter applies only to fields declared as ElderexOpenInterval.
     */
    private Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            .registerTypeAdapter(ElderexOpenInterval.class, new IntervalDeserializer()).create();

    /**
     * Builds a ElderexOpenInterval from an object with a required "week" member and optional
     * "breaks" and "specific_days" members.
     */
    static final class IntervalDeserializer implements JsonDeserializer<ElderexOpenInterval> {
        /**
         * Only the enclosing parser, which builds the one Gson instance, creates this adapter.
         */
        private IntervalDeserializer() {
        }

        /**
         * Gives one list entry per member of weekObject, in the order the members appear, each
         * keyed by the member name such as "mon". A null object yields an empty list. A day object
         * that lacks "open" or "close" throws NullPointerException, because get returns null
         * before getAsInt is called.
         */
        private static List<ElderexOpenInterval.ElderexTimeInWeek> parseIntervals(JsonObject weekObject, ElderexOpenInterval.ElderexTimeInWeek.IntervalType type) {
            List<ElderexOpenInterval.ElderexTimeInWeek> intervals = new ArrayList<ElderexOpenInterval.ElderexTimeInWeek>();
            if (weekObject != null) {
                Set<Map.Entry<String, JsonElement>> entrys = weekObject.entrySet();
                for(Map.Entry<String,JsonElement> entry: entrys) {
                    String dayInWeek = entry.getKey();
                    JsonElement dayIntervals = entry.getValue();

                    // days that are not JSON objects are added as null
                    ElderexOpenInterval.ElderexTimeInWeek interval = null;
                    if(dayIntervals.isJsonObject()) {
                        // For "mon": {"open": 540, "close": 1020}, this builds
                        // ElderexTimeInWeek("mon", 540, 1020, type).
                        interval = new ElderexOpenInterval.ElderexTimeInWeek(dayInWeek,
                                dayIntervals.getAsJsonObject().get("open").getAsInt(),
                                dayIntervals.getAsJsonObject().get("close").getAsInt(),
                                type);

                    }
                    intervals.add(interval);
                }

            }
            return intervals;
        }

        public ElderexOpenInterval deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            // If "week" is missing, get returns null and this throws NullPointerException; if it
            // is present but not an object, getAsJsonObject throws IllegalStateException.
            JsonObject weekObject = jsonObject.get("week").getAsJsonObject();
            List<ElderexOpenInterval.ElderexTimeInWeek> intervals = parseIntervals(weekObject, ElderexOpenInterval.ElderexTimeInWeek.IntervalType.WEEK);

            // getAsJsonObject(name) returns null for a missing member, so parseIntervals gives an
            // empty list. A member that is present but not an object, including a JSON null, fails
            // the cast with ClassCastException.
            JsonObject breaksObject = jsonObject.getAsJsonObject("breaks");
            List<ElderexOpenInterval.ElderexTimeInWeek> breaks = parseIntervals(breaksObject, ElderexOpenInterval.ElderexTimeInWeek.IntervalType.BREAKS);

            JsonObject specificDaysObject = jsonObject.getAsJsonObject("specific_days");
            List<ElderexOpenInterval.ElderexTimeInWeek> specificDays = parseIntervals(specificDaysObject, ElderexOpenInterval.ElderexTimeInWeek.IntervalType.SPECIFIC);

            // The three lists are never null, but breaks and specificDays are empty when their
            // members are absent.
            return new ElderexOpenInterval(intervals, breaks, specificDays);
        }
    }

    @Override
    public final GeofencesResponse parse(String json) throws ParseException {
        // A null or empty string returns null, and malformed JSON throws Gson's unchecked
        // JsonSyntaxException rather than ParseException.
        return gson.fromJson(json, GeofencesResponse.class);
    }
}
