/*
 * Keeps a process-wide name for the selected app market, starting as "Google". setCurrentStore
 * maps each Store constant to its matching name string, with null falling back to "Google", and
 * getCurrentStore returns the stored name.
 */
package com.zalrilia.info;

public class MarketStore {
	private static String googleName="Google";
    private static String samsungName="Samsung";
    private static String naverName = "Naver";
    private static String tstoreName = "Tstore";
    
	public static enum Store{
		Google,
		Samsung,
		Naver,
		Tstore
	}
	
	private static String currentStore = googleName;
	public static String getCurrentStore(){
		return currentStore;
	}
	
	public static void setCurrentStore(Store store){
		String storeName=googleName;
		if(store == Store.Google){
			storeName=googleName;
		}
		else if(store == Store.Samsung){
			storeName=samsungName;
		}
		else if(store == Store.Naver){
			storeName=naverName;
		}
		else if(store == Store.Tstore){
			storeName=tstoreName;
		}
		else{
			storeName=googleName;
		}
		currentStore= storeName;
	}
}
