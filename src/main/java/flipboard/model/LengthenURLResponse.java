/*
 * Specialises FlapObjectResult so that result is a Result, whose url carries the expanded link.
 */
package flipboard.model;

import flipboard.base.BaseModel;

/**
 * Reply to expanding a short link: result says what the link leads to.
 */
public class LengthenURLResponse extends FlapObjectResult<LengthenURLResponse.Result> {

    public static class Result extends BaseModel {
        public String url;
    }
}
