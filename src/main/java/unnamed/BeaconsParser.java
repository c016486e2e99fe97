/*
 * Maps the server's beacon reply onto BeaconsResponse with Gson; dates are read as millisecond
 * timestamps without a zone, and Gson's parse failures come back as the checked ParseException.
 */
package unnamed;

import com.elderex.sdk.dto.BeaconsResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * Reads the server's beacon reply. Dates use the same format as GsonGeofencesResponseParser.
 */
public final class BeaconsParser implements Parser<BeaconsResponse> {
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create();

    @Override
    public BeaconsResponse parse(String src) throws ParseException {
        try {
            return gson.fromJson(src, BeaconsResponse.class);
        } catch (JsonParseException e) {
            throw new ParseException(e);
        }
    }
}
