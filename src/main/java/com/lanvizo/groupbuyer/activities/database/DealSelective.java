/*
 * Holds one selectable option of a deal and carries it between Android components as a Parcelable:
 * ids, thumbnail, name and type text, price, purchase count, quantity limits and exchange address
 * id. The no-argument constructor fills the strings with empty text and creates the nested Image
 * and Quantity holders. The Parcel constructor runs it first, so readFromParcel can set values
 * into those holders. writeToParcel and readFromParcel move the same eleven values in the same
 * order. The fields mirror the columns declared in DealSelectiveTable.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class DealSelective implements Parcelable {
	public static final String KEY_IMAGE = "image";
	public static final String KEY_DEAL_SELECTIVE = "deal_selective";
	public static final String KEY_SELECTIVE_ID = "selective_id";
	public static final String KEY_SELECTIVE_QTY = "deal_selective_qty";
	public static final String KEY_DEAL_EXCHANGE_ADDRESS = "deal_exchange_address";
	
	public static final int QUANTITY_SOLD_OUT = -1;
	
	/**
	 * Wraps only the thumbnail reference, which starts as empty text rather than null.
	 */
	public static class Image {
		private String _thumbnail;
		
		public String getThumbnail() {
			return _thumbnail;
		}
		
		public void setThumbnail(String thumbnail) {
			_thumbnail = thumbnail;
		}
		
		public Image() {
			_thumbnail = "";
		}
	}
	
	/**
	 * Groups the target number of persons and the total quantity. Both start at zero, and they are
	 * the two ints parceled right after the purchase count.
	 */
	public static class Quantity {
		private int _targetPerson;
		private int _totalQty;
		
		public int getTargetPerson() {
			return _targetPerson;
		}
		
		public void setTargetPerson(int targetPerson) {
			_targetPerson = targetPerson;
		}
		
		public int getTotalQty() {
			return _totalQty;
		}
		
		public void setTotalQty(int totalQty) {
			_totalQty = totalQty;
		}
	}
	
	private String _updateTime;
	private int _dealId;
	private int _id;
	private Image _image;
	private String _name;
	private String _typeName;
	private double _price;
	private int _totalPurchased;
	private Quantity _quantity;
	private int _exchangeAddressId;
	
	public DealSelective() {
		_updateTime = "";
		_image = new Image();
		_name = "";
		_typeName = "";
		_quantity = new Quantity();
	}
	
	public DealSelective(Parcel parcel) {
		// Must run before readFromParcel, because it creates _image and _quantity, whose setters
		// readFromParcel calls. Without it those holders would be null.
		this();
		readFromParcel(parcel);	
	}
	
	public String getUpdateTime() {
		return _updateTime;
	}
	
	public void setUpdateTime(String updateTime) {
		_updateTime = updateTime;
	}
	
	public int getDealId() {
		return _dealId;
	}
	
	public void setDealId(int dealId) {
		_dealId = dealId;
	}
	
	public int getId() {
		return _id;
	}
	
	public void setId(int id) {
		_id = id;  
	}
	
	public Image getImage() {
		return _image;
	}
	
	public void setImage(Image image) {
		_image = image;
	}
	
	public String getName() {
		return _name;	
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public String getTypeName() {
		return _typeName;
	}
	
	public void setTypeName(String typeName) {
		_typeName = typeName;
	}
	
	public double getPrice() {
		return _price;
	}
	
	public void setPrice(double price) {
		_price = price;
	}
	
	public int getTotalPurchased() {
		return _totalPurchased;
	}
	
	public void setTotalPurchased(int totalPurchased) {
		_totalPurchased = totalPurchased;
	}
	
	public Quantity getQuantity() {
		return _quantity;
	}
	
	public void setQuantity(Quantity quantity) {
		_quantity = quantity;
	}
	
	public int getExchangeAddressId() {
		return _exchangeAddressId;
	}
	
	public void setExchangeAddressId(int exchangeAddressId) {
		_exchangeAddressId = exchangeAddressId;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_updateTime);
		dest.writeInt(_dealId);
		dest.writeInt(_id);
		dest.writeString(_image.getThumbnail());
		dest.writeString(_name);
		dest.writeString(_typeName);
		dest.writeDouble(_price);
		dest.writeInt(_totalPurchased);
		dest.writeInt(_quantity.getTargetPerson());
		dest.writeInt(_quantity.getTotalQty());
		dest.writeInt(_exchangeAddressId);
	}
	
	/**
	 * Fills the fields from a Parcel written by writeToParcel. The nested thumbnail and quantities
	 * go into the holders the constructor made, not into new objects.
	 */
	private void readFromParcel(Parcel in) {
		setUpdateTime(in.readString());
		setDealId(in.readInt());
		setId(in.readInt());
		_image.setThumbnail(in.readString());
		setName(in.readString());
		setTypeName(in.readString());
		setPrice(in.readDouble());
		setTotalPurchased(in.readInt());
		_quantity.setTargetPerson(in.readInt());
		_quantity.setTotalQty(in.readInt());
		setExchangeAddressId(in.readInt());
	}
	
	public static final Parcelable.Creator<DealSelective> CREATOR = new Parcelable.Creator<DealSelective>() {
		public DealSelective createFromParcel(Parcel in) {
			return new DealSelective(in);
		}

		public DealSelective[] newArray(int size) {
			return new DealSelective[size];
		}
	};

	/**
	 * Passes the raw stored name and the language code to JSONParser.getStringValueFromJSONString.
	 * getName() with no argument returns the unparsed text.
	 */
	public String getName(String lang) {
		return JSONParser.getStringValueFromJSONString(_name, lang);
	}
	
	public String getTypeName(String lang) {
		return JSONParser.getStringValueFromJSONString(_typeName, lang);
	}
}
