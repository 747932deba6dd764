/*
 * Holds the app's server endpoint strings and a few process-wide settings and session values, all
 * as static members. The final URL constants are grouped by screen area: catalog, home page,
 * account, cart and checkout, and TV listings. Some end in a slash and some do not, so any code
 * that joins a constant with more text must follow that constant's own form. The non-final fields
 * at the end (debug flag, login state, user fields, cart count) can be changed from anywhere and
 * go back to their initial values whenever the process restarts.
 */
package com.raltelin.application;

/**
 * Every member is static, so the whole app reads and writes one shared copy through the class
 * name.
 */
public  class Constans {	 
	
	
	//正式地址
	public static final String BASE_URL = "http://www.store.example/";
	
	//测试地址
	public static final String BASE_TEST_URL = "http://203.0.113.10:8080/";
	
	// 检查版本
	public static final String url_version="http://m.store.example/app/upgrade/StoreApp.xml";//xml
	
	///////////////////////////////////商品分类目录********////////////////////////////////////////
	
	//商品分类第一层URL
	public static final String CATALOG_ONE_URL = "http://m.store.example/app/product/categoryOne.xml";
	
	//商品分类第二层URL
	public static final String CATALOG_TWO_URL = "http://m.store.example/app/categoryTwo/";
	
	//商品分类第三层URL
	public static final String GOODS_LIST_URL="http://m.store.example/app/productList/";
	
	//商品分区URL
	public static final String GOODS_AREA_URL="http://m.store.example/app/productStockByArea/";
	
	//商品详情URL
	public static final String GOODS_DETAIL_URL="http://m.store.example/app/productInfo/";

	//商品TV直播URL
	public static final String GOODS_TV_LIVE="http://m.store.example/app/tvNowProduct/";
	
	//商品头部不变的URL
	public static final String GOODS_PJODUCT_URL="http://m.store.example/app/productBaseInfo/";
	
	//商品视频信息URL
	public static final String GOODS_VEDIO_URL="http://m.store.example/app/productVideo/";
	//商品评论URL
	public static final String GOODS_COMMENT_URL="http://m.store.example/app/productComment/";
	//商品搜索URL
	public static final String GOODS_SEARCH_URL="http://m.store.example/app/search";
	
	////////////////////////////////首页********////////////////////////////////////////
	//首页隐藏限时抢购URL
	public static final String  LIMIT_BUY="http://www.store.example/client-limitBuy.html";
	/**
	 * Unlike its neighbours this is a relative path with no scheme or host, so it has to be joined
	 * with a base address before it can be requested.
	 */
	public static final String  TEMP_LIMIT_BUY="client-indexLimitBuyProduct.html";
	//首页热销加法商品URL
	public static final String INDEX_HOTSALE_COUNT_URL="http://www.store.example/client-indexHotProduct.html";
	
	//首页热销乘法商品URL
	public static final String INDEX_HOTSALE_AMOUNT_URL="http://m.store.example/app/hotProduct/0/sales_amount";
	
	//首页新上架URL
	public static final String INDEX_NEW_ONSALE_URL="http://m.store.example/app/newProduct";
	//所有围观URL
	public static final String INDEX_ALL_MESSAGE_URL="https://m.store.example/appHome/board";
	//首页广告/活动List URL
	public static final String INDEX_GALLEAY_URL="http://m.store.example/app/dalunbo";
	/**
	 * Ends in a slash, unlike the list address above it, so it works as a prefix for a further
	 * path segment.
	 */
	public static final String INDEX_GALLEAY_ONE_URL="http://m.store.example/app/eventProduct/";
	
	// 扫码结果 推荐商品地址
	public static final String SCAN_RESULT_RECOMMEND_URL="http://m.store.example/app/recommendProduct";
	
	//新版本扫码结果--------判断产品是否存在
	public static final String SCAN_RESULT_ISEXIST_URL="http://m.store.example/app/productIsExist";
	
	//添加围观地址
	public static final String ADD_MESSAGE_URL="https://m.store.example/appHome/boardWrite";
	
	//注册手机验证码地址
	public static final String MOBLIE_REGISTER="https://m.store.example/appUser/MobileRegister";
	//修改邮箱地址
	public static final String FIX_MAIL_URL="https://m.store.example//appUser/change_email";
	//修改密码地址
	public static final String FIX_PWD_URL="https://m.store.example/appUser/change_pw";
	//新增收货地址
	public static final String ADDRESS_ADD_URL="https://m.store.example/appHome/addressAdd";
	
	//更新收货地址
	public static final String ADDRESS_UPDATE_URL="https://m.store.example/appHome/addressUpdate";
	
	//删除收货地址
	public static final String ADDRESS_DEL_URL="https://m.store.example/appHome/addressDel";
	//查询收货地址
	public static final String ADDRESS_LIST_URL="https://m.store.example/appHome/address";
	
	//登录地址
	public static final String LOGIN_URL="https://m.store.example/appUser/login/";
	//登出地址
	public static final String LOGINOUT_URL="https://m.store.example/appUser/loginOut";
	//注销
	public static final String LOGOUT_URL="https://m.store.example/appUser/leave";
	//注册地址
	public static final String REGISTER_URL="https://m.store.example/appUser/register";
	//激活地址
	public static final String ACTIVATE_URL="https://m.store.example/appUser/activate_new";
	//发送短信激活网址
	public static final String REGISTER_SMS_ACTIVE = "https://m.store.example/sms/registerActive";
	
	//我的礼金
	public static final String MY_COUPON_URL="https://m.store.example/appHome/lijin";
	//我的储值金
	public static final String MY_STOREMONEY_URL="https://m.store.example/appHome/chuzhijin";
	//我的临时存款
	public static final String MY_TEMPDEPPOSIT_URL="https://m.store.example/appHome/zancunkuan";
	//我的积分
	public static final String MY_CREDIT_URL="https://m.store.example/appHome/jifen";
	//订单列表
	public static final String ORDER_LIST_URL="https://m.store.example/appHome/order";
	//订单详情
	public static final String ORDER_DETIALS_URL="https://m.store.example/appHome/order_view";
	//我的围观
	public static final String MY_MESSAGE_URL="https://m.store.example/appHome/myBoard";
	
	//购物车所有URL
	public static final String SHOPPING_CART_ALL_URL="https://m.store.example/appOrder/cart";
	//购物车添加URL
	public static final String SHOPPING_CART_ADD_URL="https://m.store.example/appOrder/cartAdd";
	//购物车修改URL
	public static final String SHOPPING_CART_CHANGE_URL="https://m.store.example/appOrder/cartChange";
	//购物车数量URL
	public static final String SHOPPING_CART_TOTAL_URL="https://m.store.example/appOrder/cartSize";
	//结算  填写订单信息URL
	public static final String SETTLE_INFO_URL="https://m.store.example/appOrder/input";
	//结算  确认下单URL
	public static final String SETTLE_CONFIRM_URL="https://m.store.example/appOrder/confirm";
	
	//获取焦点图、文字广告、滚动首页 TV
	//焦点图列表
	public static final String TV_GALLEAY_URL="http://m.store.example/app/tvFlash/";
	//文字广告列表
	public static final String TEXTAD="http://m.store.example/app/textAd";
	//TV表格
	public static final String TV_TABLE_URL="http://m.store.example/app/tvTable/";
	//TV直播商品列表
	public static final String TV_SHOW_URL="http://m.store.example/app/tvShow";
	
	
	
	//TV热销商品List
	public static final String TV_RECENT_URL="http://m.store.example/app/tvHotProduct";
	//TV全部商品List
	public static final String TV_ALL_URL="http://m.store.example/app/tvAllProduct/";
	//TV昨日热销List
	public static final String TV_YESTERDAY_URL="http://m.store.example/app/tvHotProductYesterday";
	//TV最新商品List
	public static final String TV_NEW_URL="http://m.store.example/app/tvNewProduct";
	

	/**
	 * This flag is separate from the generated build flag and is not final, so any code can change
	 * it at runtime and the new value is seen everywhere.
	 */
	public static boolean DEBUG=true; //调试开关
	
	/**
	 * Not final, so reassigning it changes the preferences name for every later lookup that reads
	 * this field.
	 */
	public static String sharedPreferenceName = "RalteLinSharedPreference";
	
	/**
	 * Final, unlike the preferences name above, so this key string cannot change at runtime.
	 */
	public static final String SP_KEY_VERSION_CODE = "versionCode"; 
		
	/**
	 * False at each process start, so login state held here does not survive a restart unless
	 * other code restores it.
	 */
	public static boolean isLogin=false;//用户是否登陆
	
	/**
	 * Starts empty and, like the password and grade fields below, lives only in memory for the
	 * life of the process.
	 */
	public static String userId="";//用户id
	
	public static String userMd5Pwd="";//用户密码
	public static String userGrade="";
	
	
	/**
	 * Not final, so a reassignment changes the value for every later reader.
	 */
	public static String app_type="android"; //类型参数名称
	
	/**
	 * Starts at zero in each new process, and every screen reading it sees the same count.
	 */
	public static  int cart_count=0;

}
