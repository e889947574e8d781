package flipboard.model;

import flipboard.base.BaseModel;

public class MagazineListResult extends BaseModel {

}
