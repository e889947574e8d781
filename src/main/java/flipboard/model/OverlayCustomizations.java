package flipboard.model;

import flipboard.base.BaseModel;

/**
 * One overlay an item's customizer puts over its image.
 */
public class OverlayCustomizations extends BaseModel {
}
