package lk.hire1.passenger.data;

/**
 * The shop delivery estimate carries the same fields as the courier fare estimate.
 */
public class ShopFareEstimateResponseData extends FairEstimationData {
}
