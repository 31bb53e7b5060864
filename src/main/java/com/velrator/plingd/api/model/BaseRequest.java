package com.velrator.plingd.api.model;

import com.velrator.plingd.model.BaseResponse;

/**
 * Request carrying only a page number beyond uuid and version (news endpoint). Pages start at 1.
 */
public class BaseRequest extends BaseResponse {
	int pageNo;

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
}
