/*
 * Wraps an AllStatistic payload together with the inherited status and error fields.
 */
package com.dalrovel.russiac2c.utils.response;

import com.dalrovel.russiac2c.model.AllStatistic;

public class AllStatisticResponse extends BaseResponse {
    public AllStatistic response;
}
