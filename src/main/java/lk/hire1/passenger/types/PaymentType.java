/*
 * Plain constants naming three payment methods, with no fields or behaviour.
 */
package lk.hire1.passenger.types;

public enum PaymentType {
    CASH_ON_DELIVERY,
    CASH_ON_PICKUP,
    COMPANY_ACCOUNT
}
