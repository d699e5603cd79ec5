/*
 * A Date subclass that also serves as its own Gson adapter, writing dates as text with minute
 * precision and a numeric zone offset and parsing that same text back.
 */
package objects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ISODate extends Date implements JsonSerializer<ISODate>, JsonDeserializer<ISODate> {

    /**
     * Uses the device's default time zone and locale; seconds and milliseconds are not in the
     * pattern, so a round trip drops them, turning a time at 45 seconds into the start of that
     * minute.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");

    public ISODate() {
        super();
    }

    public ISODate(long date) {
        super(date);
    }

    public ISODate(Date date) {
        this(date.getTime());
    }

    @Override
    public JsonElement serialize(ISODate src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(dateFormat.format(src));
    }

    @Override
    public ISODate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ISODate date;
        try {
            // Text that does not match the pattern is logged and replaced by the current time, so
            // a bad value does not fail the whole Gson parse.
            date = new ISODate(dateFormat.parse(json.getAsString()));
        } catch (ParseException e) {
            e.printStackTrace();
            date = new ISODate();
        }
        return date;
    }
}
