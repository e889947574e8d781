package flipboard.model.utils;

import flipboard.base.BaseModel;

public class ConversionHelper  {

}
