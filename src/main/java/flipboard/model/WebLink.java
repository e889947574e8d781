package flipboard.model;

import flipboard.base.BaseModel;

public class WebLink extends BaseModel {

}
