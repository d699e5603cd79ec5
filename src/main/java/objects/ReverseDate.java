/*
 * A Date subclass that is its own Gson adapter for day-only text in year-month-day order. The time
 * of day is dropped on write, and a parsed value is midnight at the start of that day in the
 * device's default time zone.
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

public class ReverseDate extends Date implements JsonSerializer<ReverseDate>, JsonDeserializer<ReverseDate> {


    /**
     * The pattern has no time or zone fields, so both formatting and parsing depend on the
     * device's default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public ReverseDate() {
        super();
    }

    public ReverseDate(long date) {
        super(date);
    }

    public ReverseDate(Date date) {
        this(date.getTime());
    }

    @Override
    public JsonElement serialize(ReverseDate src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(dateFormat.format(src));
    }

    @Override
    public ReverseDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ReverseDate date;
        try {
            // Text that fails to parse is logged and replaced by the current moment, including its
            // time of day, instead of throwing.
            date = new ReverseDate(dateFormat.parse(json.getAsString()));
        } catch (ParseException e) {
            e.printStackTrace();
            date = new ReverseDate();
        }
        return date;
    }
}
