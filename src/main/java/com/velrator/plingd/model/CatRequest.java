package com.velrator.plingd.model;

/**
 * Request for a category page, a store collection or an artist by its cid (cat endpoint). type is
 * "S" (collection), "AR" (artist) or the category's cType; pageNo stays 0 when no page is asked
 * for.
 */
public class CatRequest extends BaseResponse {
	String cid;
	String type;
	int pageNo;

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
}
