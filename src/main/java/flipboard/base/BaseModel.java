package flipboard.base;

/**
 * Base class of the JSON models: plain data that Gson reads and writes through {@link JsonParser}.
 */
public class BaseModel {
}
