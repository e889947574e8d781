package flipboard.model.ads;

import flipboard.base.BaseModel;

public class AdSize extends BaseModel {

}
