/*
 * Carries one set of synced config limits as plain ints, which Ruler.updateRules stores under one
 * preference key per getter.
 */
package com.zaltavia.statistics.rule;

public class RulesObject {
	public int getVersionNum() {
		return versionNum;
	}

	public int getMinWifiUploadSize() {
		return minWifiUploadSize;
	}

	public int getMaxWifiUploadSize() {
		return maxWifiUploadSize;
	}

	public int getMinGprsUploadSize() {
		return minGprsUploadSize;
	}

	public int getMaxGprsUploadSize() {
		return maxGprsUploadSize;
	}

	public int getMbMaxStore() {
		return mbMaxStore;
	}

	public int getMaxTableNumber() {
		return maxTableNumber;
	}

	public int getAppEventCountWhenCheckUpload() {
		return appEventCountWhenCheckUpload;
	}

	/**
	 * These fields are set only by the full constructor, and there are no setters, so an instance
	 * does not change after construction.
	 */
	private int versionNum; // 版本号
	private int minWifiUploadSize;
	private int maxWifiUploadSize;
	private int minGprsUploadSize;
	private int maxGprsUploadSize;
	private int mbMaxStore;
	private int maxTableNumber;
	private int appEventCountWhenCheckUpload;

	/**
	 * Leaves every field at 0. Passed to updateRules, it stores zeros in place of the defaults
	 * that Ruler's getters would otherwise return.
	 */
	public RulesObject() {
	}

	/**
	 * Takes positional ints in the same order as the payload slices ParseSyncCfgManager reads, so
	 * swapping two arguments still compiles but stores the wrong limits.
	 */
	public RulesObject(int versionNum, int miniWifiUploadSize, int maxWifiUploadSize, int minGprsUploadSize,
			int maxGprsUploadSize, int mbMaxStore,  int maxTableNumber,int appEventCountWhenCheckUpload) {

		this.versionNum = versionNum;
		this.minWifiUploadSize = miniWifiUploadSize;
		this.maxWifiUploadSize = maxWifiUploadSize;
		this.minGprsUploadSize = minGprsUploadSize;
		this.maxGprsUploadSize = maxGprsUploadSize;
		this.mbMaxStore = mbMaxStore;
		this.maxTableNumber = maxTableNumber;
		this.appEventCountWhenCheckUpload = appEventCountWhenCheckUpload;
	}
}
