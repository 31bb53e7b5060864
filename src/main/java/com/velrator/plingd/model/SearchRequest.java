package com.velrator.plingd.model;

/**
 * One page of an online search: q the words, c the section (ALBUM, PLAYLIST, SONG, LYRICS,
 * ARTIST), searchnew endpoint.
 */
public class SearchRequest extends BaseResponse {
	int pageNo;
	String c;
	String q;

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setC(String c) {
		this.c = c;
	}

	public void setQ(String q) {
		this.q = q;
	}
}
