/*
 * Subclasses inherit this toString, which serializes all their fields through the shared Gson
 * instance.
 */
package flipboard.base;

/**
 * Base class of the JSON models: plain data that Gson reads and writes through {@link JsonParser}.
 * A model's string form is its JSON, so it can be logged, put in a bundle or sent as a form field
 * and parsed back.
 */
public class BaseModel {

    @Override
    public String toString() {
        return JsonParser.toJson(this);
    }
}
