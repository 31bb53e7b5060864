package com.velrator.plingd.model;

/**
 * Adds a single package-visible type string to BaseResponse, with no accessors.
 */
public class TypedItem extends BaseResponse {
	String type;

}
