/*
 * Caches app preferences in fields that the constructor loads once from the default
 * SharedPreferences. Each setter updates its field and then writes the same value back with a
 * synchronous commit. Because the fields are read only at construction, a change made through
 * another instance or directly in the preferences is not seen until a new Settings is created.
 * setTheme is separate from storage and only picks one of two styles for an activity.
 */
package ru.alrolor.tlen.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import ru.alrolor.tlen.R;
import ru.alrolor.tlen.TlenApp;

public class Settings {

	protected boolean Pro = false;
	/**
	 * Has no setter in this class, so only its stored value can turn it on.
	 */
	protected boolean InitPro = false;
	/**
	 * Defaults to an empty string when no token was stored.
	 */
	protected String VkToken = "";	
	public int SaveCounter = 0;
	public int Rotate = 0;
	public boolean NewYearShown = false;
	public boolean Wm = true;

	public Settings()
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TlenApp.getContext());
        Pro = prefs.getBoolean("prefPro", false);
        InitPro = prefs.getBoolean("prefInitPro", false);
        VkToken = prefs.getString("prefVkToken", "");
        SaveCounter = prefs.getInt("prefSaveCounter", 0);        
        Rotate = prefs.getInt("prefRotate", 0);
        NewYearShown = prefs.getBoolean("prefNewYearShown", false);
        Wm = prefs.getBoolean("prefWm", true);
	}
	
	/**
	 * True if either flag is set, so setPro(false) leaves pro on while InitPro is stored as true.
	 */
	public boolean isPro() {
		return InitPro || Pro;
	}
	public void setPro(boolean pro) {
		
		Pro = pro;
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TlenApp.getContext());
        SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("prefPro", pro);
        // commit writes to disk before returning, so the value survives an immediate process exit.
        ed.commit();		
	}
	public void setVkToken(String token) {
		
		VkToken = token;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TlenApp.getContext());
        SharedPreferences.Editor ed = prefs.edit();
		ed.putString("prefVkToken", token);
        ed.commit();		
	}
	
	public void setNewYearShown(boolean newYearShown) {
		
		NewYearShown = newYearShown;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TlenApp.getContext());
        SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("prefNewYearShown", NewYearShown);
        ed.commit();
	}
	
	public void setWm(boolean wm) {
		
		Wm = wm;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TlenApp.getContext());
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("prefWm", wm);
		ed.commit();
	}	
	
	public void setSaveCounter(int c) {
		
		SaveCounter = c;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TlenApp.getContext());
        SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("prefSaveCounter", c);
        ed.commit();		
	}
	
	public void setRotate(int r) {
		
		Rotate = r;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TlenApp.getContext());
        SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("prefRotate", r);
        ed.commit();		
	}	
	
	/**
	 * true selects the white style and false the black one; it only affects views inflated
	 * afterwards, which is why ViewImage calls it before super.onCreate.
	 */
	public void setTheme(ContextThemeWrapper cnt, boolean light)
	{
		if (light == true)
			cnt.setTheme(R.style.TlenWhite_NoTitleBar);
		else
			cnt.setTheme(R.style.TlenBlack_NoTitleBar);
	}
}
