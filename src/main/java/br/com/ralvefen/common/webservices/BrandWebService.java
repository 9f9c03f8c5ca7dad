/*
 * Fetches brand-related configuration through the inherited getResource helper, giving each kind
 * of request its own tag constant and passing the caller's typed callback straight through.
 */
package br.com.ralvefen.common.webservices;

import br.com.ralvefen.appricot.models.AppConfig;
import br.com.ralvefen.appricot.models.UserInfo;
import br.com.ralvefen.common.models.Brand;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

public class BrandWebService extends WebService {
    private static BrandWebService sharedInstance;
    public static final String GET_CURRENT_BRAND_INFO = "getCurrentBrandInfo";
    public static final String GET_REQUIRED_INFO = "getRequiredInfo";
    public static final String GET_BRAND_INFO = "getBrandInfo";


    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static BrandWebService getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new BrandWebService();
        }
        return sharedInstance;
    }

    public void getInformations(WebServiceResourceCallback<AppConfig> callback) {
        super.getResource("app_config/me/", null, AppConfig.class, GET_CURRENT_BRAND_INFO, callback);
    }

    public void getInformations(Brand brand, WebServiceResourceCallback<Brand> callback) {
        // The path embeds the brand's id with %d, e.g. id 42 gives brand/42, so getId must return
        // an integer type or String.format throws.
        super.getResource(String.format("brand/%d" , brand.getId()) , null, Brand.class, GET_BRAND_INFO, callback);
    }

    /**
     * Reads the customer's required info as a UserInfo under the GET_REQUIRED_INFO tag.
     */
    public void getRequiredInfo(WebServiceResourceCallback<UserInfo> callback) {
        super.getResource("customer_required_info/me/", null, UserInfo.class, GET_REQUIRED_INFO, callback);
    }
}
