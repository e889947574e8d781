package flipboard.model;

import flipboard.base.BaseModel;

public class VideoClicks extends BaseModel {

}
