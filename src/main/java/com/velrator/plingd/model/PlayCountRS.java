package com.velrator.plingd.model;

import java.util.Map;

/**
 * Response holding a map from Long keys to Integer counts, read and written through geteMap and
 * seteMap.
 */
public class PlayCountRS extends BaseResponse {
	Map<Long, Integer> eMap;

	public Map<Long, Integer> geteMap() {
		return eMap;
	}

	public void seteMap(Map<Long, Integer> eMap) {
		this.eMap = eMap;
	}
}
