package com.jalvatia.v4.impl;

/** The request for the offer wall's completed tasks. */
public class QueryPointsRequest extends OfferWallRequest {
}
