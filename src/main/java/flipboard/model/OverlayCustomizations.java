package flipboard.model;

import flipboard.base.BaseModel;

public class OverlayCustomizations extends BaseModel {

}
