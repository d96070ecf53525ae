package com.zalrilia.info;

/**
 * Process-wide settings read directly by the loader classes.
 */
public class AdConfig {
	//로그에 디버깅용 메세지를 뿌릴 것인가
	public static boolean debug = false;

	public static boolean enabled = false;

	public static int deviceWidth;

	public static int deviceHeight;

	public static int dbVersion = 1;
	
	public static String sourcePackage;
	
	public static enum Opacity {
		//불투명
		e_t100,
		//투명
		e_t80,
		//투명
		e_t50,
		//투명
		e_t0
	}

	public static enum AdType{
		//사각배너
		e_rectangle_4_3,
		//롱배너
		e_rectangle_16_2,
		//앱설치
		e_install
	}

	public static float ratio;
	/**
	 * Stays 0 unless set; AdImageLoader then falls back to 720-pixel sides.
	 */
	public static float scale;
}
