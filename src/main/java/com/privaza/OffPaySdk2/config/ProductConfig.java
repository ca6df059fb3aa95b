/*
 * Reads the payment configuration text through PayUtils, parses it as JSON once, and keeps the
 * channel name, a key with all whitespace removed and a list of product items in one lazily
 * created shared instance. A JSON error is printed and reported to the user with an alert, and any
 * field not yet filled stays null.
 */
package com.privaza.OffPaySdk2.config;

import android.content.Context;

import com.privaza.OffPaySdk2.util.PayUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductConfig {

  private static ProductConfig instance = null;
  private Context context;
  private String channel;
  private String gpKey;


  public String getChannel() {
    return channel;
  }

  public String getGpKey() {
    return gpKey;
  }


  public ArrayList<ProductItem> getGoodsList() {
    return goodsList;
  }


  private ArrayList<ProductItem> goodsList = null;

  /**
   * The context from the first call is kept for the life of the instance, and later calls ignore
   * their argument, so the configuration is read only once.
   */
  public static ProductConfig getInstance(Context context) {
    if (instance == null) {
      instance = new ProductConfig(context);
    }
    return instance;
  }

  private ProductConfig(Context context) {
    this.context = context;
    String config = PayUtils.getInstance().readPayConfig(context);
    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject(config);
      if (jsonObject.has("Channel")) {
        this.channel = jsonObject.getString("Channel").trim();
      }

      if (jsonObject.has("gpKey")) {
        this.gpKey = jsonObject.getString("gpKey");
        // "\s*" also matches runs of whitespace and the empty string, so every whitespace
        // character is removed: "AB C\nD" becomes "ABCD".
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        Matcher m = p.matcher(this.gpKey);
        this.gpKey = m.replaceAll("");
      }


      if (jsonObject.has("gpGoodsData")) {
        JSONArray gpGoodsDataArray = jsonObject.getJSONArray("gpGoodsData");
        // goodsList stays null when "gpGoodsData" is missing or empty, so callers of getGoodsList
        // must handle null.
        if (gpGoodsDataArray != null && gpGoodsDataArray.length() > 0) {
          goodsList = new ArrayList<>();
          for (int i = 0; i < gpGoodsDataArray.length(); i++) {
            JSONObject obj = gpGoodsDataArray.getJSONObject(i);
            ProductItem item = new ProductItem(obj);
            goodsList.add(item);
          }
        }
      }



    } catch (JSONException e) {
      // Fields set before the failing key are kept; only those after it remain null.
      e.printStackTrace();
      PayUtils.getInstance().showAlert(context, "配置文件错误，格式不对，请检查");
    }
  }

  public class ProductItem {
    public String pointId;
    public String productId;
    public String price;
    public String priceCurrencyCode;
    public String title;
    public String description;

    /**
     * A missing key throws at the first getString that needs it, so the fields after it stay null
     * while the item is still added to goodsList; the alert uses the outer class's context.
     */
    public ProductItem(JSONObject jsonObject) {
      try {
        this.pointId = jsonObject.getString("point_id").trim();
        this.productId = jsonObject.getString("productId").trim();
        this.price = jsonObject.getString("price").trim();
        this.priceCurrencyCode = jsonObject.getString("price_currency_code").trim();
        this.title = jsonObject.getString("title").trim();
        this.description = jsonObject.getString("description").trim();
      } catch (Exception e) {
        e.printStackTrace();
        PayUtils.getInstance().showAlert(context, "配置文件错误，缺少数据，请检查");
      }
    }
  }

}
