package com.velrator.plingd.model;

import java.util.List;

/**
 * Response carrying a list of offers, an active flag and the ids of deleted offers as integers.
 */
public class OfferListRS extends BaseResponse {

    List<Offer> offers;
    /**
     * A boxed Boolean that starts as true; setIsActive(null) leaves it null, so callers that unbox
     * it must check first.
     */
    Boolean isActive = true;
    List<Integer> deletedOffers;

    public List<Offer> getOffers() {
        return offers;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public List<Integer> getDeletedOffers() {
        return deletedOffers;
    }

    public void setDeletedOffers(List<Integer> deletedOffers) {
        this.deletedOffers = deletedOffers;
    }
}
