package flipboard.model;

import flipboard.base.BaseModel;

/**
 * An entry of the config's "Pins" list.
 */
public class PinWrapper extends BaseModel {
}
