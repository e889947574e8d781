package flipboard.model;

import flipboard.base.BaseModel;

public class SectionPageTemplate extends BaseModel {

}
