/*
 * Moves contacts and contact groups between the Android contacts provider and a remote peer,
 * either as SDMContact and SDMGroup protobuf messages over the session or as an XML file. Reading
 * works row by row: Data rows sorted by raw contact id are routed by MIME type to parse methods
 * that add fields to the shared contactBuilder, and the built contact is sent or written whenever
 * the raw contact id changes and at the last row. Writing goes the other way through
 * insertContact, which turns one contact into a single ContentProvider batch under the account
 * found by accountInfo. handleRequest maps each peer request onto these methods and replies with a
 * header. The static StorageUtil.cancelRequested flag links them: a CANCEL reply sets it, the send
 * and delete loops stop on it, and handleRequest clears it.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol.SDMContact;
import SyncDroid.SDProtocol.SDMContact.SDMAddress;
import SyncDroid.SDProtocol.SDMContact.SDMAddress.AddressType;
import SyncDroid.SDProtocol.SDMContact.SDMEVENT;
import SyncDroid.SDProtocol.SDMContact.SDMEVENT.EVENTTYPE;
import SyncDroid.SDProtocol.SDMContact.SDMEmail;
import SyncDroid.SDProtocol.SDMContact.SDMEmail.EmailType;
import SyncDroid.SDProtocol.SDMContact.SDMGroup;
import SyncDroid.SDProtocol.SDMContact.SDMIM;
import SyncDroid.SDProtocol.SDMContact.SDMIM.IMProtocol;
import SyncDroid.SDProtocol.SDMContact.SDMIM.IMType;
import SyncDroid.SDProtocol.SDMContact.SDMOrganization;
import SyncDroid.SDProtocol.SDMContact.SDMPhone;
import SyncDroid.SDProtocol.SDMContact.SDMPhone.PhoneType;
import SyncDroid.SDProtocol.SDMContact.SDMStructuredName;
import SyncDroid.SDProtocol.SDMContact.SDMWEBSITE;
import SyncDroid.SDProtocol.SDMContact.SDMWEBSITE.WEBSITETYPE;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.xml.XmlWriter;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The resolver and session fields used throughout are not declared here; they arrive through the
 * SyncBase constructor call below. When session is null the send helpers skip sending and still
 * report success, but handleRequest calls session.send directly.
 */
public class ContactSyncHandler extends SyncBase {
    private static final String TAG = ContactSyncHandler.class.getSimpleName();
    /**
     * Consulted by exportXml after each data row with the zero-based row position and the total
     * row count. Returning false ends the export before the next row is read, and a contact still
     * being assembled at that moment is not written to the file.
     */
    public interface ProgressListener{
        boolean shouldContinue(int count, int maxCount);
    }

    /**
     * Null means exportXml never stops early.
     */
    protected ProgressListener listener = null;
    /**
     * The one contact under construction, shared by every parse method, getAllContacts, exportXml
     * and both buildContactFromId methods. Repeated fields such as phones, emails and addresses
     * are appended, so a caller must clear it before the first row of each raw contact or the
     * previous contact's entries carry over into the next message.
     */
    SDMContact.Builder contactBuilder = SDMContact.newBuilder();
    /**
     * Filled by accountInfo, which queries again only while accountName is null. insertContact and
     * insertGroup write these values into every new raw contact and group row, nulls included when
     * no account was found.
     */
    private String accountType = null;
    private String accountName = null;
    /**
     * Set to false only when insertContact fails with an exception other than RemoteException or
     * OperationApplicationException. handleRequest reads it when an ALL_SUCCESS request arrives to
     * return 0 or -1. Nothing in this class sets it back to true.
     */
    private boolean syncOk = true;
	public ContactSyncHandler(ContentResolver contentResolver, TcpSession session) {
	    super(contentResolver, session);
	}
	
	/**
	 * 获取rawcontact的联系人的结构化名称
	 * @param cursor
	 */
	private void parseStructuredName(Cursor cursor){
	    // For this MIME type DATA1 is the display-name column.
	    String nameDisplay = cursor.getString (cursor.getColumnIndex (Data.DATA1)); // 显示名称
        Log.v (TAG, " display name: " + nameDisplay);
        String nameFamily = cursor.getString (cursor.getColumnIndex (StructuredName.FAMILY_NAME)); // 姓
        Log.v (TAG, " family name: " + nameFamily);
        String nameGiven = cursor.getString (cursor.getColumnIndex (StructuredName.GIVEN_NAME)); // 名
        String namePrefix = cursor.getString (cursor.getColumnIndex (StructuredName.PREFIX)); // 名称前缀
        String nameMiddle = cursor.getString (cursor.getColumnIndex (StructuredName.MIDDLE_NAME)); // 中间名
        String nameSuffix = cursor.getString (cursor.getColumnIndex (StructuredName.SUFFIX)); // 后缀
        String namePhoneticGiven = cursor.getString (cursor.getColumnIndex (StructuredName.PHONETIC_GIVEN_NAME)); // 拼音名称
        String namePhoneticMiddle = cursor.getString (cursor.getColumnIndex (StructuredName.PHONETIC_MIDDLE_NAME)); // 拼音中间名称
        String namePhoneticFamily = cursor.getString (cursor.getColumnIndex (StructuredName.PHONETIC_FAMILY_NAME)); // 拼音姓
        // The id stored is the Data row's own _ID, not the raw contact id; the list-valued parsers
        // below do the same for their rows.
        int id = cursor.getInt (cursor.getColumnIndex (Data._ID));
        SDMStructuredName.Builder nameBuilder = SDMStructuredName.newBuilder ();
        if(nameDisplay != null){
            nameBuilder.setNameDisplay(nameDisplay);
        }
        if(nameFamily != null){
            nameBuilder.setNameFamily(nameFamily);
        }
        if(nameGiven != null){
            nameBuilder.setNameGiven(nameGiven);
        }
        if(namePrefix != null){
            nameBuilder.setNamePrefix(namePrefix);
        }
        if(nameMiddle != null){
            nameBuilder.setNamemiddle(nameMiddle);
        }
        if(nameSuffix != null){
            nameBuilder.setNamesuffix(nameSuffix);
        }
        if(namePhoneticGiven != null){
            nameBuilder.setNamePhoneticGiven(namePhoneticGiven);
        }
        if(namePhoneticMiddle != null){
            nameBuilder.setNamePhoneticMiddle(namePhoneticMiddle);
        }
        if(namePhoneticFamily != null){
            nameBuilder.setNamePhoneticFamily(namePhoneticFamily);
        }
        nameBuilder.setId(id);
        contactBuilder.setStructuredName(nameBuilder);
	}

	/**
	 * 获取rawcontact的联系人的组信息
	 * @param cursor
	 */
	private void parseGroup(Cursor cursor, Map<Integer, String> groups){
	    int groupId = cursor.getInt (cursor.getColumnIndex (Data.DATA1));
        Log.v (TAG, " group id: " + groupId);
        // 根据组的id在groups中获取组的名称
        SDMGroup.Builder groupBuilder = SDMGroup.newBuilder ();
        String groupName = groups.get (groupId);
        // An unknown id yields a null title and an empty title counts the same; both add nothing.
        if (!TextUtils.isEmpty (groupName)) {
            groupBuilder.setGroupID (groupId);
            groupBuilder.setGroupName (groupName);
            groupBuilder.setId(cursor.getInt (cursor.getColumnIndex (Data._ID)));
            contactBuilder.addGroup (groupBuilder);
        }
	}

	
	/***
	 * 从游标中获取每一项联系人的信息
	 * @param cursor
	 * @param groups
	 * @param mimeType
	 * @param rawId
	 */
	
	private void parseDataRow(Cursor cursor, Map<Integer, String> groups ,String mimeType, int rawId){
	    try {
	        if (mimeType.compareTo (StructuredName.CONTENT_ITEM_TYPE) == 0) {
	            parseStructuredName(cursor);
	        }
	        if (mimeType.compareTo (Phone.CONTENT_ITEM_TYPE) == 0) {
	            parsePhone(cursor);
	        }
	        if (mimeType.compareTo (Organization.CONTENT_ITEM_TYPE) == 0) {
	            parseOrganization(cursor);
	        }
	        if (mimeType.compareTo (Email.CONTENT_ITEM_TYPE) == 0) {
	            parseEmail(cursor);
	        }
	        if (mimeType.compareTo (GroupMembership.CONTENT_ITEM_TYPE) == 0) {
	            parseGroup(cursor, groups);
	        }
	        if (mimeType.compareTo (StructuredPostal.CONTENT_ITEM_TYPE) == 0) {
	            parseAddress(cursor);
	        }
	        if (mimeType.compareTo (Im.CONTENT_ITEM_TYPE) == 0) {
	            parseIm(cursor);
	        }
	        if(mimeType.compareTo(Website.CONTENT_ITEM_TYPE) == 0){
	            parseWebsite(cursor);
	        }
	        // 获取生日等事件信息
	        if (mimeType.compareTo (Event.CONTENT_ITEM_TYPE) == 0) {
	            parseEvent(cursor);
	        }
	        
	        // 获取备注信息
	        if (mimeType.compareTo (Note.CONTENT_ITEM_TYPE) == 0) {
	            parseNote(cursor);
	        }
	        if (mimeType.compareTo (Nickname.CONTENT_ITEM_TYPE) == 0) {
	            parseNickname(cursor);
	        }
	        if (mimeType.compareTo (Photo.CONTENT_ITEM_TYPE) == 0) {
	            parsePhoto(cursor);
	        }
	        if (mimeType.compareTo (SipAddress.CONTENT_ITEM_TYPE) == 0) {
	            parseSip(cursor);
	        }
	        // Repeated on every row of the contact so the id is present whichever row turns out to
	        // be the last.
	        contactBuilder.setId(rawId);
        } catch (Exception e) {
            StorageUtil.logException(e, "creatcontactbuild Exception ");
            contactBuilder.setId(1);
        }
	}
	
	/**
	 * 通过Raw_contact_id获取接触人的信息
	 * @param rawContactId
	 */
	private void buildContactFromId(String rawContactId, Map<Integer, String> groups) {
		Cursor cursor = null;

		try {
		    Uri currentContactUri = Data.CONTENT_URI;
			// A null projection returns every column, which the parsers need because each one
			// reads its own columns by name.
			cursor = resolver.query(currentContactUri, null, Data.RAW_CONTACT_ID + "=?", new String[]{rawContactId}, null);
			if(cursor != null) {
			    while(cursor.moveToNext()) {
			        try{
			        	// 获取每行数据的Mime类型
			    		String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
			    		Log.v(TAG, "mime type: " + mimeType);
			             // 获取联系人的姓名
			    		if (mimeType.compareTo (StructuredName.CONTENT_ITEM_TYPE) == 0) {
			    			parseStructuredName(cursor);
			    		}

			        	// 获取联系人的电话号码
				    	if (mimeType.compareTo (Phone.CONTENT_ITEM_TYPE) == 0) {
				    		parsePhone(cursor);
				    	}
				    	
			        	// 获取联系人的公司信息
				    	if (mimeType.compareTo (Organization.CONTENT_ITEM_TYPE) == 0) {
				    		parseOrganization(cursor);
				    	}
				    	
			        	// 获取联系人的email信息
				    	if (mimeType.compareTo (Email.CONTENT_ITEM_TYPE) == 0) {
				    		parseEmail(cursor);
				    	}
				    	// 获取groupId的联系人组信息
				    	if (mimeType.compareTo (GroupMembership.CONTENT_ITEM_TYPE) == 0) {
				    		parseGroup(cursor, groups);
				    	}
				    	
			        	// 获取联系人的住址信息
				    	if (mimeType.compareTo (StructuredPostal.CONTENT_ITEM_TYPE) == 0) {
				    		parseAddress(cursor);
				    	}
				    	
				    	// 获取联系人的即时消息
				    	if (mimeType.compareTo (Im.CONTENT_ITEM_TYPE) == 0) {
				    		parseIm(cursor);
				    	}
				    	
				    	// 获取联系人的WebSites
				    	if (mimeType.compareTo (Website.CONTENT_ITEM_TYPE) == 0) {
				    		parseWebsite(cursor);
				    	}
				    	
				    	// 获取生日等事件信息
				    	if (mimeType.compareTo (Event.CONTENT_ITEM_TYPE) == 0) {
				    		parseEvent(cursor);
				    	}
				    	
				    	// 获取备注信息
				    	if (mimeType.compareTo (Note.CONTENT_ITEM_TYPE) == 0) {
				    		parseNote(cursor);
				    	}
				    	// 获取昵称信息
				    	if (mimeType.compareTo (Nickname.CONTENT_ITEM_TYPE) == 0) {
				    		parseNickname(cursor);
				    	}
				    	// 获取联系人头像
				    	if (mimeType.compareTo (Photo.CONTENT_ITEM_TYPE) == 0) {
				    		parsePhoto(cursor);
				    	}
				    	// 获取联系人SIP信息
				    	if (mimeType.compareTo (SipAddress.CONTENT_ITEM_TYPE) == 0) {
				    		parseSip(cursor);
				    	}
				    	
			        } catch(Exception e1){
			        	// Only the failing row is lost; the loop carries on with the next row of
			        	// the same raw contact.
			        	StorageUtil.logException(e1, null);
			        	continue;
			        }
			    }
			}
		} catch(Exception e) {
		    StorageUtil.logException(e, "contactBuilderFromContactId");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// 设置联系人的id
	        int id = Integer.valueOf(rawContactId);
	       	contactBuilder.setId(id);
		}
	}
	
	/**
	 * The body is empty, so parsePhoto's call to it writes no file and never throws.
	 */
	private void savePhotoFile(byte[] photo, String fileName) throws IOException{
	    // 不保存头像文件
	}

	/**
	 * Sends one group to the peer. Indexes 0, 20, 40 and so on go out with status 20, after which
	 * the method blocks for a reply header and turns a CANCEL reply into
	 * StorageUtil.cancelRequested, which sendGroups checks before the next group. Returns false
	 * only when send reports a negative value; with no session it returns true without sending
	 * anything.
	 */
	private boolean sendGroupMessage(SDMGroup group, int index) {
        int optStatus = 0;
        if(index % 20 == 0){    	
        	optStatus = 20;
        }

		// The payload length in the header is the group's serialized size, so it matches the byte
		// count toByteArray produces below.
		SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_CONTACT,
				OptType.SDM_GET, ErrType.SUCCESS, 0, group.getSerializedSize(), 0, 0, optStatus);
		// Flags the message as a group rather than a contact, so both kinds can share
		// SD_TYPE_CONTACT.
		headerBuilder.setBOptContactGroup(true);
		if(session != null){
			if(session.send(headerBuilder.build(), group.toByteArray())<0){
			    Log.v(TAG, "send contact msg failed.");
				return false;
			}else{
	            if(optStatus==20){
	                SDMHeader.ErrType type = session.receiveHeader().getNError();
	                if(type==ErrType.CANCEL){
	                    StorageUtil.cancelRequested=true;
	                }
	            }		    
			}
		}
        return true;
	}
	
	/**  获取rawcontact联系人所在公司信息
	 * @param cursor
	 */
	private void parseOrganization(Cursor cursor){
		String nameCompany                = cursor.getString(cursor.getColumnIndex(Organization.COMPANY)); // 公司
		String nameTitle                  = cursor.getString(cursor.getColumnIndex(Organization.TITLE)); // 职称
		String nameDepartment             = cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT)); // 部门
		String nameType                   = cursor.getString(cursor.getColumnIndex(Organization.TYPE)); // 公司类型
		String nameLabel                  = cursor.getString(cursor.getColumnIndex(Organization.LABEL)); // 自定义类型名称
		String nameJobDescription         = cursor.getString(cursor.getColumnIndex(Organization.JOB_DESCRIPTION)); // 工作描述
		String nameSymbol                 = cursor.getString(cursor.getColumnIndex(Organization.SYMBOL)); // 符号(股票符号)
		String namePhoneticName           = cursor.getString(cursor.getColumnIndex(Organization.PHONETIC_NAME)); // 拼音名称
		String nameOfficeLocation         = cursor.getString(cursor.getColumnIndex(Organization.OFFICE_LOCATION)); // 办公地点
		Log.v (TAG, " company: " + nameCompany + " title: " + nameTitle);
		
		SDMOrganization.Builder organizationBuilder = SDMOrganization.newBuilder();
		if(nameCompany != null){
			organizationBuilder.setOrgCompany(nameCompany);
		}
		if(nameTitle != null){
			organizationBuilder.setOrgTitle(nameTitle);
		}
		if(nameDepartment != null){
			organizationBuilder.setOrgDepartment(nameDepartment);
		}
		if(nameLabel != null){
			organizationBuilder.setOrgLabel(nameLabel);
		}
		if(nameJobDescription != null){
			organizationBuilder.setOrgJobDecription(nameJobDescription);
		}
		if(nameSymbol != null){
			organizationBuilder.setOrgSymbol(nameSymbol);
		}
		if(namePhoneticName != null){
			organizationBuilder.setOrgPhoneticname(namePhoneticName);
		}
		if(nameOfficeLocation != null){
			organizationBuilder.setOrgOfficeLocation(nameOfficeLocation);
		}
		// Phone._ID and Data._ID name the same _id column, so this is the Organization row's own
		// id.
		organizationBuilder.setId(cursor.getInt(cursor.getColumnIndex(Phone._ID)));
		contactBuilder.setOrganization(organizationBuilder);
	}
	
	/**  获取rawcontact联系人所在电话号码信息
	 * @param cursor
	 */
	private void parsePhone(Cursor cursor){
		String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
		String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
		int id = cursor.getInt(cursor.getColumnIndex(Phone._ID));
		Log.v(TAG, number + " type: " + type + " label: " + label);

		SDMPhone.Builder phoneBuilder = SDMPhone.newBuilder();
		if(number != null){
			phoneBuilder.setPhoneNumber(number);
		}
		PhoneType phoneType = PhoneType.valueOf(type);
		if(phoneType == null){
			phoneType = PhoneType.TYPE_HOME;
		}
		phoneBuilder.setPhoneType(phoneType);

		if(label != null){
			phoneBuilder.setCustomTypeLabel(label);
		}
		phoneBuilder.setId(id);
		contactBuilder.addPhone(phoneBuilder);
	}
	
	
	/**  获取rawcontact联系人所在电子邮件信息
	 * @param cursor
	 */
	private void parseEmail(Cursor cursor){
		String address                 = cursor.getString(cursor.getColumnIndex(Email.ADDRESS));
		int type                       = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
		String lable                   = cursor.getString(cursor.getColumnIndex(Email.LABEL));
		int id                         = cursor.getInt(cursor.getColumnIndex(Email._ID));
		Log.v(TAG, address + " type: " + type + " label: " + lable);

		SDMEmail.Builder mailBuilder = SDMEmail.newBuilder();
		if(address != null){
			mailBuilder.setMailAddress(address);
		}
		EmailType emailType = EmailType.valueOf(type);
		if(emailType == null){
		    emailType = EmailType.TYPE_HOME;
		}
		mailBuilder.setMailType(emailType);
		if(lable != null){
			mailBuilder.setCustomTypeLabel(lable);
		}
		mailBuilder.setId(id);
		contactBuilder.addEmail(mailBuilder);
	}
	/**
	 * Reports whether a contact with the same name and exactly the same phone numbers is already
	 * stored. It answers false unless the incoming contact has a given or family name and at least
	 * one phone. Candidates are raw contacts whose name row matches on the name parts present; a
	 * candidate matches when it has as many phone rows as the incoming contact and each stored
	 * number equals one incoming number. Any exception during the queries is logged and treated as
	 * false.
	 */
	@SuppressWarnings("deprecation")
    private boolean contactExists(SDMContact contact) {
		if (!contact.hasStructuredName()) {
			return false;
		}
		boolean hasFamilyName = contact.getStructuredName().hasNameFamily();
		boolean hasGivenName = contact.getStructuredName().hasNameGiven();
		if(!hasFamilyName && !hasGivenName){
		    return false;
		}
		
		// With no phones there is nothing to compare, so a contact that has a name but no phone is
		// never reported as existing.
		if(contact.getPhoneCount() > 0) {
			Cursor cursor = null;
			String[] sql_1_projection = new String[]{ Data.RAW_CONTACT_ID, Data.DATA1 };
			String[] sql_1_selectionArgs;
			String sql_1_selection;
			// The selection matches only the name parts the incoming contact has: given name Ann
			// with no family name matches every stored Ann, whatever her family name.
			if(hasFamilyName && hasGivenName) {
				sql_1_selection = Data.MIMETYPE + "=?" + " AND " + StructuredName.GIVEN_NAME + "=?" + " AND " + StructuredName.FAMILY_NAME + "=?"; 
				sql_1_selectionArgs = new String[]{StructuredName.CONTENT_ITEM_TYPE, contact.getStructuredName().getNameGiven(), contact.getStructuredName().getNameFamily()};
			} else if(!hasFamilyName) {
				sql_1_selection = Data.MIMETYPE + "=?" + " AND " + StructuredName.GIVEN_NAME + "=?";
				sql_1_selectionArgs = new String[]{StructuredName.CONTENT_ITEM_TYPE,contact.getStructuredName().getNameGiven()};
			} else {
				sql_1_selection = Data.MIMETYPE + "=?" + " AND " + StructuredName.FAMILY_NAME + "=?";
				sql_1_selectionArgs = new String[]{StructuredName.CONTENT_ITEM_TYPE,contact.getStructuredName().getNameFamily()};
			}
			
			List<Long> contactIds = new ArrayList<Long>();
			try {
				cursor = resolver.query(Data.CONTENT_URI, sql_1_projection, sql_1_selection, sql_1_selectionArgs, null);
				if(cursor != null) {
					while(cursor.moveToNext()) {
						contactIds.add(cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID)));
					}
					cursor.close();
				}
				cursor = null;
				// 根据联系人的id和电话号码进行第二次筛选
				String[] sql_2_projection = new String[]{ Data.DATA1 };
				// The selection string is reused for the phone query, now filtering by MIME type
				// and raw contact id.
				sql_1_selection = Data.MIMETYPE + "=?" + " AND " + Data.RAW_CONTACT_ID + "=?";
						
				// No name match means no candidate, so the contact is new.
				if(contactIds.size() <= 0) {
					return false;
				}
				for(long id : contactIds) {
					String[] sql_2_selectionArgs = new String[]{Phone.CONTENT_ITEM_TYPE,String.valueOf(id)};
					cursor = resolver.query(Data.CONTENT_URI, sql_2_projection, sql_1_selection, sql_2_selectionArgs, null);
					// Phone counts must agree before numbers are compared. Example: incoming
					// phones 123 and 456 match a candidate storing 456 and 123, but not one
					// storing only 123, since 1 differs from 2.
					boolean isCurrentContact = (cursor == null || cursor.getCount() == contact.getPhoneCount());
					while(isCurrentContact && cursor.moveToNext()){
								boolean isPhoneExist = false;
								String dbPhone = cursor.getString(cursor.getColumnIndex(Data.DATA1));
								int length = contact.getPhoneCount();
								for(int j=0; j < length; j++){
									// Plain string equality: the same number stored with different
									// spacing or punctuation does not match.
									if(contact.getPhone(j).getPhoneNumber().equals(dbPhone)){
										isPhoneExist = true;
										break;
									}
								}
								if(!isPhoneExist){
									isCurrentContact = false;
									break;
								}
					}
					// The first fully matching candidate ends the search; finally still closes its
					// cursor.
					if(isCurrentContact){
						return true;
					}
					cursor.close();
					cursor = null;		
				}
			} catch(Exception e) {
			    StorageUtil.logException(e, "itemExists2");
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				contactIds.clear();
			}
		}
		
		return false;
	}
	/** 获取联系人住址信息
	 * @param cursor
	 */
	private void parseAddress(Cursor cursor){
		String nameFormattedAddr        = cursor.getString(cursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
		int type                        = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
		String label                    = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
		String street                   = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
		String poBox                    = cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX));
		String neighborhood             = cursor.getString(cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
		String city                     = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
		String region                   = cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
		String postCode                 = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
		String country                  = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));
		int id                          = cursor.getInt(cursor.getColumnIndex(StructuredPostal._ID));
		Log.v(TAG, nameFormattedAddr +  "city:" + city + "street: "+street+ " type: " + type + " label: " + label);
		
		SDMAddress.Builder addrBuilder = SDMAddress.newBuilder();
		if(nameFormattedAddr != null){
			addrBuilder.setAddrFormattedAddr(nameFormattedAddr);
		}
		AddressType addressType = AddressType.valueOf(type);
		if(addressType == null){
		    addressType = AddressType.TYPE_HOME;
		}
		addrBuilder.setAddrType(addressType);
		if(label != null){
			addrBuilder.setCustomTypeLabel(label);
		}
		if(street != null){
		    addrBuilder.setAddrStreet(street);
		}
		if(poBox != null){
		    addrBuilder.setAddrPobox(poBox);
		}
		if(neighborhood != null){
		    addrBuilder.setAddrNeighborhood(neighborhood);
		}
		if(city != null){
            addrBuilder.setAddrCity(city);
        }
		if(region != null){
            addrBuilder.setAddrRegion(region);
        }
		if(postCode != null){
            addrBuilder.setAddrPostcode(postCode);
        }
		if(country != null){
		    addrBuilder.setAddrCountry(country);
		}
		addrBuilder.setId(id);
		contactBuilder.addAddress(addrBuilder);
	}

	/**
	 * Appends one IM entry. Type numbers without an enum constant become TYPE_HOME and unknown
	 * protocol numbers become PROTOCOL_AIM; the custom protocol text is copied as is when present.
	 */
	private void parseIm(Cursor cursor){
	    String data                      = cursor.getString(cursor.getColumnIndex(Im.DATA));
	    int type                         = cursor.getInt(cursor.getColumnIndex(Im.TYPE));
	    String label                     = cursor.getString(cursor.getColumnIndex(Im.LABEL));
	    int protocol                     = cursor.getInt(cursor.getColumnIndex(Im.PROTOCOL));
	    String customProtocol            = cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
	    int id                           = cursor.getInt(cursor.getColumnIndex(Im._ID));
	    Log.v(TAG, data + " protocol: " + protocol + " custom protocol: " + customProtocol);
		SDMIM.Builder imBuilder = SDMIM.newBuilder();
		if(data != null){
		    imBuilder.setImData(data);
		}
		IMType imType = IMType.valueOf(type);
		if(imType == null){
		    imType = IMType.TYPE_HOME;
		}
		imBuilder.setImType(imType);
		if(label != null){
		    imBuilder.setCustomTypeLabel(label);
		}
		IMProtocol imProtocol = IMProtocol.valueOf(protocol);
		if(imProtocol == null){
		    imProtocol = IMProtocol.PROTOCOL_AIM;
		}
		imBuilder.setImProtocol(imProtocol);
		if(customProtocol != null){
		    imBuilder.setCustomProtocol(customProtocol);
		}
		imBuilder.setId(id);
		contactBuilder.addIm(imBuilder);
	}

	
	/** 获取联系人的备注信息
	 * @param cursor
	 */
	private void parseNote(Cursor cursor){
		String noteContent = cursor.getString(cursor.getColumnIndex(Data.DATA1));
		Log.v (TAG, " note: " + noteContent);
		if(noteContent != null){
			contactBuilder.setNote(noteContent);
		}
	}
	
	/**
	 * Creates a group row titled name under the cached account and returns its id, taken from the
	 * last path segment of the returned URI: a URI ending in /42 gives 42. Returns -1 when the
	 * insert returns null. handleRequest sends this value back as its result. An accountInfo
	 * failure is only logged, so the group may be stored with null account columns.
	 */
	private int insertGroup(String name){
        try {
            accountInfo();
        } catch (Exception e) {
            StorageUtil.logException(e, "insertContact Groups accountInfo exception");
        }
        ContentValues values = new ContentValues( );
        values.put(Groups.TITLE, name);
        values.put(Groups.ACCOUNT_NAME, accountName);
        values.put(Groups.ACCOUNT_TYPE, accountType);
        // 向组信息表中插入数据并返回组id
        Uri uri = resolver.insert(Groups.CONTENT_URI, values);
        if (uri == null) {
            return -1;
        }
        String idStr = uri.toString( );
        return Integer.parseInt(idStr.substring(idStr.lastIndexOf("/") + 1, idStr.length( )));
	}
	/**
	 * Sets the nickname only for non-empty text; a later nickname row overwrites an earlier one.
	 */
	private void parseNickname(Cursor cursor){
	    String nickname = cursor.getString(cursor.getColumnIndex(Nickname.NAME));
	    Log.v(TAG, " nickname: " + nickname);
	    if(nickname != null && nickname.length() > 0){
	    	contactBuilder.setNickName(nickname);
	    }
	}
	
	
	/**
	 * Appends one website; type numbers without an enum constant become TYPE_HOME. The label
	 * setter keeps the message's own spelling.
	 */
	private void parseWebsite(Cursor cursor){
	    String websiteUrl = cursor.getString(cursor.getColumnIndex(Website.URL));
	    int websiteType = cursor.getInt(cursor.getColumnIndex(Website.TYPE));
	    String websiteLabel = cursor.getString(cursor.getColumnIndex(Website.LABEL));
	    int websiteId = cursor.getInt(cursor.getColumnIndex(Website._ID));
	    Log.v(TAG, " website: " + websiteUrl);
	    SDMWEBSITE.Builder websiteBuilder = SDMWEBSITE.newBuilder();
	    if(websiteUrl != null){
	    	websiteBuilder.setWebUrl(websiteUrl);
	    }
	    WEBSITETYPE webType = WEBSITETYPE.valueOf(websiteType);
	    if(webType == null){
	    	webType = WEBSITETYPE.TYPE_HOME;
	    }
	    websiteBuilder.setWebType(webType);
	    if(websiteLabel != null){
	    	websiteBuilder.setCutomTypeLabel(websiteLabel);
	    }
	    websiteBuilder.setId(websiteId);
	    contactBuilder.addWebsite(websiteBuilder);
	}
	
	/** 获取接触人的事件信息
	 * @param cursor
	 */
	private void parseEvent(Cursor cursor){
		String eventStartDate = cursor.getString(cursor.getColumnIndex(Event.START_DATE));
		cursor.getLong(cursor.getColumnIndex(Event.START_DATE));
		int eventType = cursor.getInt(cursor.getColumnIndex(Event.TYPE));
		String label = cursor.getString(cursor.getColumnIndex(Event.LABEL));
		int id = cursor.getInt(cursor.getColumnIndex(Event._ID));
		
		if(eventStartDate != null){
			long eventStartDateLong = 0;
			SimpleDateFormat formatter = null;
			// Length 7 is exactly the yearless form, two dashes plus MM-dd.
			if(eventStartDate.length() > 7){
	    	    formatter = new SimpleDateFormat("yyyy-MM-dd");
	        }else{
	    	    formatter = new SimpleDateFormat("--MM-dd");
	        }
			try {
				// GMT here matches the zone insertContact formats in, so the date text survives a
				// round trip; a yearless date comes back as 1970-MM-dd, e.g. --05-17 returns as
				// 1970-05-17.
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				java.util.Date date=formatter.parse(eventStartDate);
				eventStartDateLong = date.getTime();
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
	        
			Log.v(TAG, "event start date: " + eventStartDate + " long: " + eventStartDateLong);
			SDMEVENT.Builder eventBuilder = SDMEVENT.newBuilder();
			// PBInt64
			eventBuilder.setN64StartDateMSec(eventStartDateLong);
			// PBEventType
			EVENTTYPE eventTypeInt = EVENTTYPE.valueOf(eventType);
			// Type numbers without an enum constant become TYPE_OTHER.
			if(eventTypeInt == null){
				eventTypeInt = EVENTTYPE.TYPE_OTHER;
			}
			eventBuilder.setEventType(eventTypeInt);
			// PBString
			if(label != null){
				eventBuilder.setEventLabel(label);
			}
			eventBuilder.setId(id);
			contactBuilder.addEvent(eventBuilder);
		}
	}
	
	/**
	 * 获取联系人图片信息
	 * @param cursor
	 */
	private void parsePhoto(Cursor cursor){
	    byte[] photo = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
	    if(null != photo){
	    	Log.v(TAG, " photo len: " + photo.length);
	    	ByteString photoByteString = ByteString.copyFrom(photo);
            contactBuilder.setPhoto(photoByteString);
            try{
                savePhotoFile(photo,"contact_read.png");
            }catch(IOException e){
                e.printStackTrace();
            }
	    }
	}
	
	/**
	 * Sets the SIP address when non-empty. Any exception from the cursor is printed and ignored,
	 * so a bad SIP row drops only the SIP field and the rest of the contact is still built.
	 */
	@SuppressLint("InlinedApi")
    private void parseSip(Cursor cursor){
	    try{
	        String sip = cursor.getString(cursor.getColumnIndex(SipAddress.SIP_ADDRESS));
	        Log.v(TAG, " sip: " + sip);
	        if(sip != null && sip.length() > 0){
	        	contactBuilder.setSIP(sip);
	        }
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	}

	/**
	 * Counts rows of the aggregated Contacts table, not raw contacts; -1 when the query returns
	 * null or throws.
	 */
	public int countContacts() {
		return getAllContacts(null, true);
	}

	/**
	 * Replaces a contact by deleting it and inserting it again. It deletes the aggregate contact
	 * whose name_raw_contact_id is the contact id, then the raw contact through an ordinary
	 * delete, then through a sync-adapter delete. Only if that last delete removes a row is the
	 * contact added again, and addContact's result is returned; otherwise, or in testing mode, 0.
	 * A re-added contact gets a new raw contact id. addContact passes no builder on, so builder
	 * receives no unique info.
	 */
	public int updateContact(SDMContact contact, SDMItemUniqueInfo.Builder builder, boolean testing) {
	    StorageUtil.appendLog("updateContact: contact_id="+String.valueOf(contact.getId()));
		int addedContactId = 0;
			if (testing)
				StorageUtil.appendLog("testing mode, no data changed.");
			else{
				// 从数据库中删除该记录
				resolver.delete(ContactsContract.Contacts.CONTENT_URI,
						"name_raw_contact_id = ? ",
						new String[] { String.valueOf(contact.getId())});
				String where = RawContacts._ID + " = "
						+ String.valueOf(contact.getId());

				// An ordinary delete only marks raw contacts deleted, so this row is still present
				// for the sync-adapter delete below, whose count decides whether the contact is
				// added again.
				resolver.delete(RawContacts.CONTENT_URI, where, null);
				String where_raw=RawContacts._ID + " = "
						+ String.valueOf(contact.getId());
				int count= resolver.delete(RawContacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(
								ContactsContract
										.CALLER_IS_SYNCADAPTER,
								"true").build(), where_raw, null);
				StorageUtil.appendLog("更新删除 "+count);
				
				// The re-add runs the duplicate check, so if another stored contact has the same
				// name and phones the result is 1 and nothing is inserted.
				if (count > 0)
					addedContactId = addContact(contact);
			}

		return addedContactId;
	}
	

	/**
	 * Stores a contact as one new raw contact and returns its id. Returns 1 when isXml is false
	 * and contactExists finds a match, and 0 in testing mode or when the batch fails. Every data
	 * row goes into one applyBatch after the raw contact insert, back-referencing it for its raw
	 * contact id. builder, when given, receives the new raw contact id as text unique info.
	 */
	public int insertContact(SDMContact contact, SDMItemUniqueInfo.Builder builder, boolean testing, boolean isXml) {

		int addedContactId = 0;

		if (!isXml && contactExists(contact)) {
			// 已存在相同联系人
			addedContactId = 1;
		} else if (!testing) {
			try {
	            // Fills accountName and accountType on first use; when no account is found they
	            // stay null and the raw contact is inserted with null account columns.
	            accountInfo();
	        } catch (Exception e) {
	            StorageUtil.logException(e, "insertContact accountInfo exception");
	        }
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			// add rawContact
			Log.v(TAG, "insert: " + contact.getStructuredName().getNameDisplay());
			try {
				// Operation 0 is the raw contact row. Every later operation refers back to index 0
				// for its RAW_CONTACT_ID, so this insert must stay first in the list.
				ContentProviderOperation.Builder builderRaw = ContentProviderOperation
						.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_NAME, accountName)
						.withValue(RawContacts.ACCOUNT_TYPE, accountType);

				operationList.add(builderRaw.build());

				// add structuredName ;
				if (contact.hasStructuredName()) {
					SDMStructuredName structuredName = contact.getStructuredName();
					ContentProviderOperation.Builder builderStructuredName = 
						ContentProviderOperation.newInsert(Data.CONTENT_URI);
					// Unset protobuf string fields read as empty strings, so missing name parts
					// are written as empty text rather than left null.
					builderStructuredName.withValueBackReference(StructuredName.RAW_CONTACT_ID,
										0)
								.withValue(Data.MIMETYPE,
										StructuredName.CONTENT_ITEM_TYPE)
								.withValue(StructuredName.GIVEN_NAME, structuredName.getNameGiven())
								.withValue(StructuredName.FAMILY_NAME,
										structuredName.getNameFamily())
								.withValue(StructuredName.PREFIX,
										structuredName.getNamePrefix())
								.withValue(StructuredName.MIDDLE_NAME,
										structuredName.getNamemiddle())
								.withValue(StructuredName.SUFFIX,
										structuredName.getNamesuffix())
								.withValue(StructuredName.PHONETIC_GIVEN_NAME,
										structuredName
												.getNamePhoneticGiven())
								.withValue(StructuredName.PHONETIC_MIDDLE_NAME,
										structuredName
												.getNamePhoneticMiddle())
								.withValue(StructuredName.PHONETIC_FAMILY_NAME,
										structuredName
												.getNamePhoneticFamily());
					operationList.add(builderStructuredName.build());
				}
				// add organization;
				if (contact.hasOrganization()) {
					SDMOrganization organization = contact.getOrganization();
					ContentProviderOperation.Builder builderOrg = 
						ContentProviderOperation.newInsert(Data.CONTENT_URI);
					// Enum fields such as the organization type are stored as their protobuf enum
					// numbers.
					builderOrg.withValueBackReference(Organization.RAW_CONTACT_ID,0)
								.withValue(
										Data.MIMETYPE,
										Organization.CONTENT_ITEM_TYPE)
								.withValue(Organization.COMPANY,
										organization.getOrgCompany())
								.withValue(Organization.TYPE,
										organization.getOrgType()
												.getNumber())
								.withValue(Organization.LABEL,
										organization.getOrgLabel())
								.withValue(Organization.TITLE,
										organization.getOrgTitle())
								.withValue(Organization.DEPARTMENT,
										organization.getOrgDepartment())
								.withValue(
										Organization.JOB_DESCRIPTION,
										organization
												.getOrgJobDecription())
								.withValue(Organization.SYMBOL,
										organization.getOrgSymbol())
								.withValue(
										Organization.PHONETIC_NAME,
										organization.getOrgPhoneticname())
								.withValue(Organization.OFFICE_LOCATION,
										organization
												.getOrgOfficeLocation());
					operationList.add(builderOrg.build());
				}

				// add phone
				for (SDMPhone phone : contact.getPhoneList()) {
					// Phones with an empty number are not stored; the same rule holds for emails,
					// IM data and website URLs below, but not for addresses or events.
					if (!phone.getPhoneNumber().equals("")) {
						Log.v(TAG, "phone num: " + phone.getPhoneNumber() + " type: "
								+ phone.getPhoneType().getNumber()
								+ " custom label: "
								+ phone.getCustomTypeLabel());
						ContentProviderOperation.Builder builderPhone = 
							ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builderPhone.withValueBackReference(Phone.RAW_CONTACT_ID,
											0)
									.withValue(Data.MIMETYPE,
											Phone.CONTENT_ITEM_TYPE)
									.withValue(Phone.NUMBER,
											phone.getPhoneNumber())
									.withValue(Phone.TYPE,
											phone.getPhoneType()
													.getNumber())
									.withValue(Phone.LABEL,
											phone.getCustomTypeLabel());
						operationList.add(builderPhone.build());
					}

				}

				// add email
				for (SDMEmail email : contact.getEmailList()) {
					if (!email.getMailAddress().equals("")) {
						ContentProviderOperation.Builder builderEmail = 
							ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builderEmail.withValueBackReference(Email.RAW_CONTACT_ID,
											0)
									.withValue(Data.MIMETYPE,
										Email.CONTENT_ITEM_TYPE)
									.withValue(Email.ADDRESS,
											email.getMailAddress())
									.withValue(Email.TYPE,
											email.getMailType().getNumber())
									.withValue(Email.LABEL,
											email.getCustomTypeLabel());
						operationList.add(builderEmail.build());
					}

				}

				// add address;
				for (SDMAddress address : contact.getAddressList()) {
					// Addresses are inserted even when every part is empty.
					ContentProviderOperation.Builder builderAddr = 
						ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builderAddr.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0)
									.withValue(Data.MIMETYPE,
											StructuredPostal.CONTENT_ITEM_TYPE)
									.withValue(StructuredPostal.TYPE,
											address.getAddrType().getNumber())
									.withValue(StructuredPostal.LABEL,
											address.getCustomTypeLabel())
									.withValue(StructuredPostal.STREET,
											address.getAddrStreet())
									.withValue(StructuredPostal.POBOX,
											address.getAddrPobox())
									.withValue(StructuredPostal.NEIGHBORHOOD,
											address.getAddrNeighborhood())
									.withValue(StructuredPostal.CITY,
											address.getAddrCity())
									.withValue(StructuredPostal.REGION,
											address.getAddrRegion())
									.withValue(StructuredPostal.POSTCODE,
											address.getAddrPostcode())
									.withValue(StructuredPostal.COUNTRY,
											address.getAddrCountry());
					operationList.add(builderAddr.build());
				}

				// add im
				for (SDMIM im : contact.getImList()) {

					if (!im.getImData().equals("")) {
						ContentProviderOperation.Builder builderIm = 
							ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builderIm.withValueBackReference(Im.RAW_CONTACT_ID,
											0)
									.withValue(Data.MIMETYPE,
											Im.CONTENT_ITEM_TYPE)
									.withValue(Im.DATA,
											im.getImData())
									.withValue(Im.TYPE,
											im.getImType().getNumber())
									.withValue(Im.LABEL,
											im.getCustomTypeLabel())
									.withValue(Im.PROTOCOL,
											im.getImProtocol().getNumber())
									.withValue(Im.CUSTOM_PROTOCOL,
											im.getCustomProtocol());
						operationList.add(builderIm.build());
					}

				}

				// add webSite
				for (SDMWEBSITE website : contact.getWebsiteList()) {

					if (!website.getWebUrl().equals("")) {
						ContentProviderOperation.Builder builderWebsite = 
							ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builderWebsite.withValueBackReference(Website.RAW_CONTACT_ID,
											0)
									.withValue(Data.MIMETYPE,
											Website.CONTENT_ITEM_TYPE)
									.withValue(Website.URL,
											website.getWebUrl())
									.withValue(Website.TYPE,
											website.getWebType().getNumber())
									.withValue(Website.LABEL,
											website.getCutomTypeLabel());
						operationList.add(builderWebsite.build());
					}

				}

				// add event；
				for (SDMEVENT event : contact.getEventList()) {

					// The millisecond value is stored as a yyyy-MM-dd string in GMT, the zone
					// parseEvent reads dates in.
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd");
					
					// Example: 642902400000 ms formats as 1990-05-17.
					format.setTimeZone(TimeZone.getTimeZone("GMT"));
					String date_str = format.format(new Date(event
							.getN64StartDateMSec()));
					
					ContentProviderOperation.Builder builderEvent = 
						ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builderEvent.withValueBackReference(Event.RAW_CONTACT_ID, 0)
								.withValue(Data.MIMETYPE,
											Event.CONTENT_ITEM_TYPE)
								.withValue(Event.START_DATE,date_str)
								.withValue(Event.TYPE,
											event.getEventType().getNumber())
								.withValue(Event.LABEL,
											event.getEventLabel());
					operationList.add(builderEvent.build());

				}

				// add group;

				List<SDMGroup> list = contact.getGroupList();
				// Maps title to id for every non-deleted group. It is refilled for each group of
				// the contact, so a group created in an earlier pass of this loop is found by
				// title in later passes; with duplicate titles the last row read wins.
				Map<String, String> groupTitle2id = new HashMap<String, String>();
				for (SDMGroup group : list) {
					long groupid = group.getGroupID();
					String groupName = group.getGroupName();
					// Groups without a name, and the one titled Ungrouped, get no membership row.
					if (TextUtils.isEmpty(groupName)
							|| "Ungrouped".equals(groupName)) {
						continue;
					}
					Cursor cursor = resolver
							.query(Groups.CONTENT_URI, new String[] {
									Groups.TITLE, Groups._ID }, "deleted=?",
									new String[] { "0" }, null);
					if (cursor != null) {
						while (cursor.moveToNext()) {
							groupTitle2id
									.put(cursor
											.getString(cursor
													.getColumnIndex(Groups.TITLE)),
											cursor.getString(cursor
													.getColumnIndex(Groups._ID)));
						}
						cursor.close();
					}

					// A known title links the contact to that existing group's row id.
					if (groupTitle2id.containsKey(groupName)) {
						String id = groupTitle2id.get(groupName);
						ContentProviderOperation.Builder builderGroup = 
							ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builderGroup.withValueBackReference(
											GroupMembership.RAW_CONTACT_ID, 0)
									.withValue(Data.MIMETYPE,
											GroupMembership.CONTENT_ITEM_TYPE)
									.withValue(GroupMembership.GROUP_ROW_ID,
											id);
						operationList.add(builderGroup.build());
					} else {
						Log.v("groupID", groupid+"\t组名不同\t" + groupName);
						ContentValues values = new ContentValues();
						values.put(Groups.TITLE, groupName);

						// The new group is created not deleted and visible.
						values.put(Groups.DELETED, "0");
						values.put(Groups.GROUP_VISIBLE, true);

						// Account columns are set only when both are known; the RawContacts
						// constants name the same account columns the Groups table has.
						if (accountName != null
								&& accountType != null) {
							Log.i(TAG, "insert contact to "
									+ accountName + " type "
									+ accountType);
							values.put(RawContacts.ACCOUNT_NAME,
									accountName);
							values.put(RawContacts.ACCOUNT_TYPE,
									accountType);
						}
						Uri uri = resolver.insert(
								Groups.CONTENT_URI, values);
						if (uri != null) {
							// ContentUris.parseId reads the new group id from the last path
							// segment of the returned URI.
							long groupId = ContentUris.parseId(uri);
							ContentProviderOperation.Builder builderGroup = 
								ContentProviderOperation.newInsert(Data.CONTENT_URI);
							builderGroup.withValueBackReference(
												GroupMembership.RAW_CONTACT_ID,
												0)
										.withValue(
												Data.MIMETYPE,
												GroupMembership.CONTENT_ITEM_TYPE)
										.withValue(
												GroupMembership.GROUP_ROW_ID,
												groupId);
							operationList.add(builderGroup.build());

						}

					}

				}

				// add note;
				if (contact.hasNote() && !contact.getNote().equals("")) {
					
					ContentProviderOperation.Builder builderNote = 
						ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builderNote.withValueBackReference(Note.RAW_CONTACT_ID, 0)
									.withValue(Data.MIMETYPE,
										Note.CONTENT_ITEM_TYPE)
									.withValue(Note.NOTE,
										contact.getNote());
					operationList.add(builderNote.build());
				}

				// add nickName;
				if (contact.hasNickName()&& !contact.getNickName().equals("")) {
					
					ContentProviderOperation.Builder builderNickname = 
						ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builderNickname.withValueBackReference(Nickname.RAW_CONTACT_ID,
										0)
									.withValue(
										Data.MIMETYPE,
										Nickname.CONTENT_ITEM_TYPE)
									.withValue(Nickname.NAME,
										contact.getNickName());
					operationList.add(builderNickname.build());
				}

				// add photo;
				if (contact.hasPhoto() && !contact.getPhoto().isEmpty()) {
					// The photo goes in only when the message carries non-empty bytes.
					ByteString photo = contact.getPhoto();
					ContentProviderOperation.Builder builderPhoto = 
						ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builderPhoto.withValueBackReference(Photo.RAW_CONTACT_ID, 0)
									.withValue(Data.MIMETYPE,
											Photo.CONTENT_ITEM_TYPE)
									.withValue(Photo.PHOTO,
											photo.toByteArray());
					operationList.add(builderPhoto.build());
				}

				// add SIP;
				if (contact.hasSIP() && !contact.getSIP().equals("")) {
					
					ContentProviderOperation.Builder builderSip = 
						ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builderSip.withValueBackReference(SipAddress.RAW_CONTACT_ID,
									0)
									.withValue(
										Data.MIMETYPE,
										SipAddress.CONTENT_ITEM_TYPE)
									.withValue(SipAddress.SIP_ADDRESS,
										contact.getSIP());
					operationList.add(builderSip.build());
				}

				// Applies the operations in list order; a failing operation throws
				// OperationApplicationException, which lands in the catch below and leaves the
				// result at 0.
				ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
				
				// results[0] belongs to operation 0, the raw contact insert: a URI ending in /57
				// gives 57.
				if(results.length > 0){
					ContentProviderResult rawResult = results[0];
					String rowUriStr = rawResult.uri.toString();
					addedContactId = Integer.parseInt(rowUriStr.substring(rowUriStr.lastIndexOf("/") + 1, rowUriStr.length( ))); 
				}
				
				// Only the raw contact result has a URI under RawContacts.CONTENT_URI; data rows
				// return Data URIs, so builder ends up holding the raw contact id.
				for(ContentProviderResult result : results){
				    Log.v (TAG, result.uri.toString ());
                    // 返回联系人数据id
                    if ((result.uri.toString ()).startsWith (RawContacts.CONTENT_URI.toString ())
                            && builder != null) {
                        builder.setUniqueInfo (String.valueOf (ContentUris
                                .parseId (result.uri)));
                    }
				}

			} catch (RemoteException e) {
				// This failure and OperationApplicationException keep syncOk as it is; only other
				// exceptions clear it below. In each case the method returns 0.
				e.printStackTrace();
				StorageUtil.logException(e, null);
			} catch (OperationApplicationException e) {
			    e.printStackTrace();
		        StorageUtil.logException(e, null);
				
		    }catch(Exception e){
		        e.printStackTrace();
		        StorageUtil.logException(e, null);
		        // handleRequest reports this as -1 when the peer next sends ALL_SUCCESS.
		        syncOk=false;
		    }
		}
		return addedContactId;
	}

	/**
	 * With countOnly, returns the row count of the Contacts table, or -1. Otherwise streams every
	 * raw contact to the peer: Data rows come sorted by raw contact id, so each contact's rows are
	 * adjacent, and a change of id means the previous contact is complete and is sent. It stops on
	 * cancel, on a failed send, or in preview mode once StorageUtil.previewLimit contacts were
	 * sent. Returns 0, or -1 if the query step throws.
	 */
	public int getAllContacts(SDMHeader request, boolean countOnly) {
	    int count = -1;
	    int result = 0;
	    if(countOnly){
	        Cursor cursor = null;
	        try{
		    	Uri uriBase = Contacts.CONTENT_URI;
		    	cursor = resolver.query(uriBase, null, null, null, null);
                if(cursor != null){
                    count = cursor.getCount();
                    StorageUtil.appendLog("contact count: " + count);
                }else{
                    StorageUtil.appendLog("getAllContacts() cursor is null");
                }    
		    } catch (Exception e) {
                StorageUtil.logException(e, "getAllContacts count exception");
            }  finally {
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
            return count;
	    }
		Cursor cursor = null;
		StorageUtil.appendLog("start getAllContacts");
		int maxRecords = 0;
		// NParam3 == 1 limits the send to StorageUtil.previewLimit contacts.
		if(request != null && request.getNParam3()==1){
		    maxRecords = 1;
		}

		try{
			Uri uri = Data.CONTENT_URI;
			// The ids, the MIME type and DATA1 to DATA15 cover every column the parse methods
			// read.
			String[] projection = {Data._ID, Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, 
					Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11,
					Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15 };
			String selection = null;
			String[] selectionArgs = null;
			// Sorting by raw contact id is what makes the change-of-id test below valid.
			String sortOrder = Data.RAW_CONTACT_ID;
			cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
			
			if (cursor == null) {
				return 0;
			}

			// Group titles are looked up once and reused for every membership row.
			Map<Integer, String> groups = getGroupNames();
			// max is the row count, used to spot the last row.
			int max = cursor.getCount();
			int currentRawContactId = -1;
			int sendContactCount = 0; 
			int iter = 0;
			while (cursor.moveToNext()) {
			    try{
			        
			        // StorageUtil.cancelRequested is set by sendContact when the peer answers CANCEL;
			        // seeing it here stops the export.
			        if(StorageUtil.cancelRequested)
			            break;
			        String mimeType = cursor.getString (cursor.getColumnIndex (Data.MIMETYPE));
                    int rawContactId = cursor.getInt (cursor.getColumnIndex (Data.RAW_CONTACT_ID));
                    
                    // 只要arwContactId发生了切换，就表明了之前的联系人信息结束，开始处理下一个联系人
                    if (rawContactId != currentRawContactId) {
                        // Row 0 opens the first contact, so there is nothing to send yet. Example:
                        // rows with raw ids 5, 5, 7 send contact 5 when the row for 7 arrives and
                        // contact 7 at the last row.
                        if (cursor.getPosition () != 0) {
                            // iter counts contacts sent through this call and drives sendContact's
                            // wait for a reply on every 100th index.
                            if (sendContact (contactBuilder.build (), false, iter)) {
                            	iter++;
                            	// Preview mode: with a limit of n, the loop stops right after the
                            	// nth contact sent here.
                            	if(maxRecords==1){
                                	sendContactCount++;
                                	if(sendContactCount >= StorageUtil.previewLimit){
                                		break;
                                	}    
                                }
                            } else {
                                break;
                            }
                        }
                        // Clearing here keeps the previous contact's repeated fields out of the
                        // next one.
                        contactBuilder.clear ();
                        currentRawContactId = rawContactId;
                    }
                    parseDataRow (cursor, groups, mimeType, currentRawContactId);
                    // The last row completes the final contact, which has no following change of
                    // id to trigger its send.
                    if (cursor.getPosition () == max - 1 && cursor.getPosition () != 0) {
                        if (sendContact (contactBuilder.build (), false, iter)) {
                        } else {
                            break;
                        }
                    }
			    }catch(Exception e1){
			        // A failing row is logged and skipped; the contact it belongs to is still sent
			        // without that row.
			        StorageUtil.logException(e1,"getAllcontact datacursor moveToNext exception");
			        continue;
			    }
            }
		}catch(Exception e){
		    e.printStackTrace();
			StorageUtil.appendLog("backup contacts erro");
			StorageUtil.logException(e, "query CONTENT_URI tab exception");
			result = -1;
		}finally{
		    if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
		}
		StorageUtil.appendLog("getAllContacts end ");
		return result;
	}

	/**
	 * Reads a raw contact id as text from column index of cursor, clears contactBuilder, fills it
	 * with all of that raw contact's data rows and returns the built contact. The returned message
	 * is a snapshot; the shared builder keeps the same content until its next clear.
	 */
	public SDMContact buildContactFromId(Cursor cursor, int index, Map<Integer, String> groups){
		contactBuilder.clear();
		String id = cursor.getString(index);
		buildContactFromId(id, groups);
		Log.v(TAG, "contact id: " + Integer.valueOf(id));
		return contactBuilder.build();
	}
	
	// 在导出时，将类型名称加工输出，用于导出为xml
	String fromTypeName(String dbTypeName){
		// dbTypeName like "TYPE_XXX", 
		return dbTypeName.substring(5).toLowerCase(Locale.ENGLISH);
	}
	
	// 在导出时，将协议类型名称加工输出，用于导出为xml
	String fromProtocolName(String dbProtocolName){
		// dbProtocolName like "PROTOCOL_XXX"
		return dbProtocolName.substring(9).toLowerCase(Locale.ENGLISH);
	}
	
	// 在解析xml时，用于解析类型
	String toTypeName(String tagName){
		// tagName like "xxx"
		return "TYPE_" + tagName.toUpperCase(Locale.ENGLISH);
	}
	
	// 在解析xml时，用于解析协议
	String toProtocolName(String tagName){
		// tagName like "aaa"
		return "PROTOCOL_" + tagName.toUpperCase(Locale.ENGLISH);
	}
	
	/**
	 * Called by importXml once per completed contact element. addContact runs the duplicate check,
	 * so a contact whose name and phones already exist is not inserted again. Subclasses can
	 * override it to handle parsed contacts differently.
	 */
	protected void onContactParsed(SDMContact contact) {		
		// 将联系人添加到数据库中	
	    addContact(contact);
	}
	
	/**
	 * Replaces any earlier listener; null turns the check off.
	 */
	public void setProgressListener(ProgressListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Writes one contact as a contact element for exportXml, in the layout importXml reads back.
	 * Protobuf getters return default instances rather than null, so structuredName and
	 * organization are always written, with empty text for unset parts. Only the display, given,
	 * family, prefix, middle and suffix name parts and the organization's company, department and
	 * title go out. Errors from the serializer are rethrown unchanged.
	 */
	protected void writeXml(XmlSerializer serializer, SDMContact contact) throws IOException {
		try {
			serializer.startTag ("", "contact");
			// 姓名信息
			SDMStructuredName structuredName = contact.getStructuredName();
			if (structuredName != null) {
				serializer.startTag ("", "structuredName");
            	serializer.startTag("", "displayName");
            	serializer.text(escapeXml(structuredName.getNameDisplay()));
            	serializer.endTag("", "displayName");
            	
            	serializer.startTag("", "givenName");
            	serializer.text(escapeXml(structuredName.getNameGiven()));
            	serializer.endTag("", "givenName");
            	
            	serializer.startTag("", "familyName");
            	serializer.text(escapeXml(structuredName.getNameFamily()));
            	serializer.endTag("", "familyName");
            	
            	serializer.startTag("", "prefixName");
            	serializer.text(escapeXml(structuredName.getNamePrefix()));
            	serializer.endTag("", "prefixName");
            	
            	serializer.startTag("", "middleName");
            	serializer.text(escapeXml(structuredName.getNamemiddle()));
            	serializer.endTag("", "middleName");
            	
            	serializer.startTag("", "suffixName");
            	serializer.text(escapeXml(structuredName.getNamesuffix()));
            	serializer.endTag("", "suffixName");
            	
            	serializer.endTag("", "structuredName");
			}
			
			// 公司名称
			SDMOrganization organization = contact.getOrganization();
			if(organization != null) {
				serializer.startTag("", "organization");
            	serializer.startTag("", "company");
            	serializer.text(escapeXml(organization.getOrgCompany()));
            	serializer.endTag("", "company");
            	
            	serializer.startTag("", "department");
            	serializer.text(escapeXml(organization.getOrgDepartment()));
            	serializer.endTag("", "department");
            	
            	serializer.startTag("", "title");
            	serializer.text(escapeXml(organization.getOrgTitle()));
            	serializer.endTag("", "title");
            	
            	serializer.endTag("", "organization");
			}
			
			// 如果接触人的phoneCount > 0, 说明该接触人的电话存在
			if(contact.getPhoneCount() > 0) {
				serializer.startTag("", "phones");
				
				for(int i = 0; i < contact.getPhoneCount(); i++) {
					SDMPhone phone = contact.getPhone(i);
					
					serializer.startTag("", "phone");
					
					serializer.startTag("", "number");
					serializer.text(phone.getPhoneNumber());
					serializer.endTag("", "number");
					
					serializer.startTag("", "type");
					// Enum names go out lower-cased without their five-character prefix, so
					// TYPE_HOME is written as home; importXml restores the name with toTypeName.
					serializer.text(fromTypeName(phone.getPhoneType().toString()));
					serializer.endTag("", "type");
					
					
					serializer.startTag("", "customLabel");
					serializer.text(phone.getCustomTypeLabel());
					serializer.endTag("", "customLabel");
					
					serializer.endTag("", "phone");
				}
				serializer.endTag("", "phones");
			}
			
			// email信息
			serializer.startTag("", "emails");
			for(int i = 0; i < contact.getEmailCount(); i++) {
				SDMEmail email = contact.getEmail(i);
				
				serializer.startTag("", "email");
				
				serializer.startTag("", "address");
				serializer.text(escapeXml(email.getMailAddress()));
				serializer.endTag("", "address");
				
				serializer.startTag("", "type");
				serializer.text(escapeXml(fromTypeName(email.getMailType().toString())));
				serializer.endTag("", "type");
				
				serializer.startTag("", "customLabel");
				serializer.text(escapeXml(email.getCustomTypeLabel()));
				serializer.endTag("", "customLabel");
				
				serializer.endTag("", "email");
            }
			serializer.endTag("", "emails");

			// 地址信息
			serializer.startTag("", "addresses");
            for (int i = 0; i < contact.getAddressCount(); i++) {
                final SDMAddress address = contact.getAddress(i);
                
                serializer.startTag("", "address");
                
                serializer.startTag("", "type");
                serializer.text(escapeXml(fromTypeName(address.getAddrType().toString())));
                serializer.endTag("", "type");
                
                serializer.startTag("", "customLabel");
                serializer.text(address.getCustomTypeLabel());
                serializer.endTag("", "customLabel");

                serializer.startTag("", "street");
                serializer.text(escapeXml(address.getAddrStreet()));
                serializer.endTag("", "street");
                
                serializer.startTag("", "city");
                serializer.text(escapeXml(address.getAddrCity()));
                serializer.endTag("", "city");
                
                serializer.startTag("", "region");
                serializer.text(escapeXml(address.getAddrRegion()));
                serializer.endTag("", "region");
                
                serializer.startTag("", "postcode");
                serializer.text(escapeXml(address.getAddrPostcode()));
                serializer.endTag("", "postcode");
                
                serializer.startTag("", "country");
                serializer.text(escapeXml(address.getAddrCountry()));
                serializer.endTag("", "country");
                
                serializer.endTag("", "address");
            }

            serializer.endTag("", "addresses");
            
            // IM信息
            serializer.startTag("", "ims");
            for (int i = 0; i < contact.getImCount(); i++) {
                final SDMIM im = contact.getIm(i);
                
                serializer.startTag("", "im");
                
                serializer.startTag("", "data");
                serializer.text(im.getImData());
                serializer.endTag("", "data");

                serializer.startTag("", "type");
                serializer.text(fromTypeName(im.getImType().toString()));
                serializer.endTag("", "type");

                serializer.startTag("", "customTypeLabel");
                serializer.text(im.getCustomTypeLabel());
                serializer.endTag("", "customTypeLabel");

                serializer.startTag("", "protocol");
                // Protocols lose their nine-character PROTOCOL_ prefix, so PROTOCOL_AIM is written
                // as aim.
                serializer.text(fromProtocolName(im.getImProtocol().toString()));
                serializer.endTag("", "protocol");

                serializer.startTag("", "customProtocol");
                serializer.text(im.getCustomProtocol());
                serializer.endTag("", "customProtocol");

                serializer.endTag("", "im");
            }
            serializer.endTag("", "ims");
            
            // 组名称
            serializer.startTag("", "groups");
            // All groups share one groups element as a flat run of name and id pairs; importXml
            // starts a new group at each nnGroupName after the first.
            for(int i = 0; i < contact.getGroupCount(); i++) {
            	final SDMGroup group = contact.getGroup(i);
            	
            	serializer.startTag("", "nnGroupName");
            	serializer.text(escapeXml(group.getGroupName()));
            	serializer.endTag("", "nnGroupName");
            	serializer.startTag("", "nnGroupID");
            	serializer.text(String.valueOf(group.getGroupID()));
            	serializer.endTag("", "nnGroupID");
            	
            }

            serializer.endTag("", "groups");
            
            // website信息
            serializer.startTag("", "WebSites");
            for (int i = 0; i < contact.getWebsiteCount(); i++) {
                final SDMWEBSITE website = contact.getWebsite(i);
                
                serializer.startTag("", "WebSite");
                
                serializer.startTag("", "type");
                serializer.text(fromTypeName(website.getWebType().toString()));
                serializer.endTag("", "type");
                
                serializer.startTag("", "url");
                serializer.text(escapeXml(website.getWebUrl()));
                serializer.endTag("", "url");
                
                serializer.startTag("", "customTypeLabel");
                serializer.text(website.getCutomTypeLabel());
                serializer.endTag("", "customTypeLabel");
                
                serializer.endTag("", "WebSite");

            }
            serializer.endTag("", "WebSites");
            
            // 事件
            serializer.startTag("", "Events");
            for (int i = 0; i < contact.getEventCount(); i++) {
                final SDMEVENT event = contact.getEvent(i);
                // 获取联系人的一个事件
                serializer.startTag("", "Event");
                
                serializer.startTag("", "type");
                serializer.text(fromTypeName(event.getEventType().toString()));
                serializer.endTag("", "type");
                
                serializer.startTag("", "customTypeLabel");
                serializer.text(event.getEventLabel());
                serializer.endTag("", "customTypeLabel");
                
                serializer.startTag("", "start_date");
                // The start date goes out as the millisecond number, which importXml reads back
                // with Long.valueOf.
                serializer.text(""+event.getN64StartDateMSec());
                serializer.endTag("", "start_date");

                serializer.endTag("", "Event");
            }
            serializer.endTag("", "Events");
            
            // note 信息
            serializer.startTag("", "note");
            serializer.text(escapeXml(contact.getNote()));
            serializer.endTag("", "note");
            
            // nickname信息
            serializer.startTag("", "nickName");
            serializer.text(escapeXml(contact.getNickName()));
            serializer.endTag("", "nickName");
            
            // 图片
            serializer.startTag("", "photo");
            // The photo is Base64 text; a contact without a photo gives an empty element.
            serializer.text(Base64.encodeToString(contact.getPhoto().toByteArray(), Base64.DEFAULT));
            serializer.endTag("", "photo");
			
            serializer.endTag("", "contact");
            
		} catch (IllegalArgumentException e) {
		    throw e;
		} catch(IllegalStateException e) {
			throw e;
		}catch(IOException e) {
			throw e;
		}
	}
	
	/**
	 * Sends one contact to the peer. With addCount the header carries SDM_GET_COUNT and status 1
	 * and no reply is awaited; otherwise it is an SDM_GET message. Returns false only when send
	 * reports a negative value; with no session it returns true without sending.
	 */
	protected boolean sendContact(SDMContact contact, boolean addCount, int index){
		SDMHeader.Builder hBuilder = null;
		int optStatus = 0;
		
		if(addCount){
			// The payload length in the header is the contact's serialized size, matching the
			// bytes toByteArray sends.
			hBuilder = MessageFactory.buildHeader(MsgFlag.Res,
					MsgType.SD_TYPE_CONTACT, OptType.SDM_GET_COUNT,
					ErrType.SUCCESS, 0, contact.getSerializedSize(), 0, 0, 1);
		}else{
            // Every 100th index, starting with 0, is sent with status 20, and the handler then
            // blocks for a reply header: indexes 0, 100 and 200 wait. A CANCEL reply sets
            // StorageUtil.cancelRequested, which makes the calling loops stop.
            if(index % 100 == 0){    	
            	optStatus = 20;
            }

            hBuilder = MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_CONTACT,
					OptType.SDM_GET, ErrType.SUCCESS, 0, contact.getSerializedSize(), 0, 0, optStatus);
		}

		if(session != null){
			if(session.send(hBuilder.build(), contact.toByteArray())<0){
			    Log.v (TAG, "send contact msg failed.");
				return false;
			}else{
	            if(optStatus==20){
	                SDMHeader.ErrType type = session.receiveHeader().getNError();
	                if(type==ErrType.CANCEL){
	                    StorageUtil.cancelRequested=true;
	                }
	            }		    
			}
		}
		return true;
	}
	
	/**
	 * Inserts with duplicate checking on, testing off and no unique-info builder; returns 1 for a
	 * duplicate, 0 on failure, otherwise the new raw contact id.
	 */
	public int addContact(SDMContact contact) {
		return insertContact(contact, null, false, false);
	}
	
	// 获取联系人的组的名称 , 将数据库中的拼装成对应的id --- name
	// 键值对
	public Map<Integer, String> getGroupNames() {
		
		Cursor cursor = null;
		Map<Integer, String> groups = new HashMap<Integer, String>();
		try {
		    // Only groups with DELETED 0 and DIRTY 1 are included, so parseGroup ignores
		    // memberships in any other group. A failing query returns whatever was collected
		    // before it threw.
		    cursor = resolver.query(Groups.CONTENT_URI, new String[]{ Groups.TITLE, Groups._ID }, Groups.DELETED + " = ? AND " + Groups.DIRTY+ " = ?", new String[]{"0", "1"}, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
                    int id = cursor.getInt(cursor.getColumnIndex(Groups._ID));
                    groups.put(id, name);
                }
            }
        }catch(Exception e){
            StorageUtil.logException(e, "getGroupsName exception");
        }
		finally {
		    if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
		}
		return groups;
	}
	
	/**
	 * Deletes raw contacts in batches of up to 100, querying again after each batch until a query
	 * returns no rows or the stop flag is set. Returns the number of rows deleted, or 0 if
	 * anything throws. Example: 250 raw contacts go as 100, 100 and 50.
	 */
	public int deleteAllContacts() {
		StorageUtil.appendLog("strat deleteAllContacts");
		int delet_phone_count = 0;
		try {
			//查询出所有联系人
			while (!StorageUtil.cancelRequested) {
				// Each pass queries all remaining raw contacts and deletes at most the first 100,
				// then breaks out to query again; sync-adapter deletes remove the rows, so they do
				// not come back in the next query.
				Cursor c = resolver.query(RawContacts.CONTENT_URI,
						new String[] { RawContacts._ID }, null, null, null);
				
				StringBuilder ids = new StringBuilder();
				int count = 0;
				if (c != null) {
					StorageUtil.appendLog("AllContacts count："+c.getCount());
			
					// 遍历所有联系人
					if (c.getCount() > 0) {

						while (c.moveToNext() && !StorageUtil.cancelRequested) {
							count++;
							try {

								// The selection is built as _id=1 OR _id=2 OR and so on; the
								// clause for the 100th or the last row is appended without the
								// trailing OR just before the delete runs.
								if (c.isLast() || count == 100) {
									ids.append(RawContacts._ID
											+ "="
											+ c.getLong(c
													.getColumnIndex(RawContacts._ID)));
									int delet_count = resolver
											.delete(RawContacts.CONTENT_URI
													.buildUpon()
													.appendQueryParameter(
															ContactsContract
																	.CALLER_IS_SYNCADAPTER,
															"true").build(), ids
													.toString(), null);
									StorageUtil.appendLog("deleteContacts count："+delet_count);
									delet_phone_count += delet_count;
									ids.delete(0, ids.length());
									StorageUtil.appendLog("send deleteAllContacts message to client");
									// After each batch the peer gets an SDM_DELETE_ALL progress
									// message carrying empty unique info.
									if(session!=null){
								        SDMItemUniqueInfo.Builder delResponseBuilder = SDMItemUniqueInfo.newBuilder();
								        delResponseBuilder.setUniqueInfo("");
								        SDMItemUniqueInfo delResponse = delResponseBuilder.build();
                                        long dat_len = delResponse.getSerializedSize();
                                        byte[] dat_buf = delResponse.toByteArray();
                                        SDMHeader.Builder delHeader = MessageFactory.buildHeader(MsgFlag.Res,
                                                        MsgType.SD_TYPE_CONTACT, OptType.SDM_DELETE_ALL,
                                                        ErrType.SUCCESS,0,dat_len,0,0);
                                        session.send(delHeader.build(), dat_buf);
									}
									if(!c.isClosed()){
										c.close();
									}
									break;
								} else {
									ids.append(RawContacts._ID
											+ "="
											+ c.getLong(c
													.getColumnIndex(RawContacts._ID))
											+ " OR ");
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A failing row discards the batch built so far; those rows remain
								// and are picked up by a later query.
								count = 0;
								ids.delete(0, ids.length());
								StorageUtil.appendLog(ids.toString());
							}
						}
						
						if(!c.isClosed()){
							c.close();
						}
						if(-1 != -1){
							resolver.delete(RawContacts.CONTENT_URI
									.buildUpon()
									.appendQueryParameter(
											ContactsContract.CALLER_IS_SYNCADAPTER,
											"true").build(), RawContacts._ID + "="+-1, null);
											
						}
					} else {

						// Besides an exception and the stop flag, a query returning zero rows is the
						// only way out of the outer loop.
						break;

					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.appendLog(e.getMessage());
			delet_phone_count = 0;

		}
		return delet_phone_count;
	}
	/**
	 * Deletes the raw contact whose _ID equals contact.getId() as a sync adapter, which removes
	 * the row instead of marking it deleted; Data._ID and RawContacts._ID are the same column
	 * name. Returns the number of rows removed, 0 when no raw contact has that id.
	 */
	public int deleteContact(SDMContact contact) {
		String where = Data._ID + " = " + (contact.getId());
		int count = resolver.delete(RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(
						ContactsContract
								.CALLER_IS_SYNCADAPTER,
						"true").build(), where, null);
		
		Log.i(TAG, "delete rows " + count);
		return count;
	}
	
	/**
	 * Resolves the account that new contacts and groups are stored under, trying the SyncState
	 * table, then the Settings table, then the first account from AccountManager, and stopping at
	 * the first non-null account name. It does nothing once accountName is set. Without
	 * StorageUtil.context the last step is skipped and both fields can stay null.
	 */
	public void accountInfo(){
	    if(accountName == null){
            Cursor account_cursor = null;
            try {
                account_cursor = resolver.query (
                                ContactsContract.SyncState.CONTENT_URI, null, null,
                                null, null);
                // A null cursor throws here and is logged like any other failure, moving on to the
                // next source.
                while (account_cursor.moveToNext ()) {
                    accountName = account_cursor.getString (account_cursor
                            .getColumnIndex (RawContacts.ACCOUNT_NAME));
                    accountType = account_cursor.getString (account_cursor
                            .getColumnIndex (RawContacts.ACCOUNT_TYPE));
                    Log.i (TAG, "account name: "+accountName+" type: "+accountType);
                    if (accountName != null)
                        break;
                }
                account_cursor.close ();
                account_cursor = null;
            } catch (Exception e) {
                e.printStackTrace();
                StorageUtil.logException(e, "get account from sync");
            }
            
            // 通过account_settings获取账户信息
            if (accountName == null) {
                try {
                    account_cursor = resolver.query (
                            ContactsContract.Settings.CONTENT_URI, null, null,
                            null, null);
                    while (account_cursor.moveToNext ()) {
                        accountName = account_cursor
                                .getString (account_cursor
                                        .getColumnIndex (RawContacts.ACCOUNT_NAME));
                        accountType = account_cursor
                                .getString (account_cursor
                                        .getColumnIndex (RawContacts.ACCOUNT_TYPE));
                        Log.i (TAG, "account name: "+accountName+" type: "+accountType);
                        if (accountName != null)
                            break;
                    }
                    account_cursor.close ();
                    account_cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, "accountInfo");
                }
            }
            
            // The AccountManager step runs only when neither table yielded a name; with no
            // accounts on the device both fields stay null.
            if (accountName == null) {
                try {
                    if (StorageUtil.context == null)
                        return;
                    AccountManager accountManager = AccountManager
                            .get (StorageUtil.context);
                    Account[] accoutsAccounts = accountManager.getAccounts ();
                    if (accoutsAccounts.length > 0) {
                        accountName = accoutsAccounts[0].name;
                        accountType = accoutsAccounts[0].type;
                        Log.i (TAG, "account name: "+accoutsAccounts[0].name+" type: "+accoutsAccounts[0].type);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
	    }
	}
	/**
	 * Streams every group with DELETED 0 and DIRTY 1 to the peer through sendGroupMessage. A group
	 * is marked system when it is read-only, has notes or has a system id. Stops on cancel or on a
	 * failed send; returns 0, or -1 if the query step throws.
	 */
	public int sendGroups() {
	    int totals=0;
	    Cursor cursor = null;
        try{
            cursor = resolver.query (Groups.CONTENT_URI, null,
                            Groups.DELETED + " = ? AND " + Groups.DIRTY
                                            + " = ?",
                            new String[] { "0", "1" }, null);
            if (cursor != null) {
                int iter=0;
                while (cursor.moveToNext ()) {
                	try{
	                	if (StorageUtil.cancelRequested) {
	                        break;
	                    }
		                SDMGroup.Builder groupBuilder = SDMGroup.newBuilder ();
		                String groupName = cursor.getString (cursor.getColumnIndex (Groups.TITLE));
		                long groupId = cursor.getLong (cursor.getColumnIndex (Groups._ID));
		                int is_readonly = cursor.getInt (cursor.getColumnIndex (Groups.GROUP_IS_READ_ONLY));
		                String system_id = cursor.getString (cursor.getColumnIndex (Groups.SYSTEM_ID));
		                String note = cursor.getString (cursor.getColumnIndex (Groups.NOTES));
		                // The message id is -1 for every group; the group's own row id travels in
		                // GroupID.
		                groupBuilder.setGroupID (groupId).setGroupName (
		                                groupName)
		                        .setIsSystem (
		                                (is_readonly == 1) || (!TextUtils.isEmpty(note))
		                                        || (!TextUtils.isEmpty(system_id))).setId (-1);
		                if (sendGroupMessage (groupBuilder.build (),iter)) {
		                    iter++;
		                } else {
		                    break;
		                }
                	}catch(Exception e1){
                		StorageUtil.logException(e1, "getcontactGroups datacursor moveToNext exception");
			        	continue;
                	}
                }
            }
        }catch(Exception e){
            StorageUtil.logException(e, "query CONTENT_Groups tab exception");
        	totals=-1;
        }finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
    	}
        return totals;
	}
	
	/**
	 * Handles one contact or group request from the peer and replies. A request whose error code
	 * is ALL_SUCCESS or CANCEL is answered by echoing its header; otherwise the operation type
	 * selects delete-all, delete, add or update. Several of these paths send their own reply and
	 * return; the remaining ones end in one shared reply whose error code is SUCCESS when result
	 * is non-zero.
	 */
	public int handleRequest(SDMHeader request, byte [] data) {
		int result = 0;
		
		SDMHeader.OptType otype = request.getNOptType();
		long duplicateFlag = 0;
		SDMItemUniqueInfo saveDataResponse = null;
		boolean isGroup = request.getBOptContactGroup();
		// The return value tells whether any insert has cleared syncOk.
		if(request.getNError()==ErrType.ALL_SUCCESS){
            SDMHeader.Builder delRequestResponseBuilder = MessageFactory.buildHeader(
                    MsgFlag.Res, request.getNType(),
                    request.getNOptType(), request.getNError());
            session.send(delRequestResponseBuilder.build(), null);
            if(syncOk){
                result = 0;
            }else{
                result = -1;
            }
		}else if(request.getNError()==ErrType.CANCEL){
            // Clears the stop flag so the next operation can run, then echoes the header; the
            // return value is send's result.
            StorageUtil.cancelRequested=false;
            SDMHeader.Builder delRequestResponseBuilder = MessageFactory.buildHeader(
                    MsgFlag.Res, request.getNType(),
                    request.getNOptType(), request.getNError());
            result = session.send(delRequestResponseBuilder.build(), null);
        }else if (otype == OptType.SDM_DELETE_ALL) {
            // Replies ALL_SUCCESS after deleting, or CANCEL when the deletion was stopped,
            // clearing the flag for the next request.
            ErrType error = ErrType.ALL_SUCCESS;
            if (deleteAllContacts() < 0) {
                error = ErrType.UNKNOWN_ERROR;
            }

            if(StorageUtil.cancelRequested){
                error = ErrType.CANCEL;
                StorageUtil.cancelRequested=false;
            }
            
            SDMHeader.Builder delRequestResponseBuilder = MessageFactory.buildHeader(
                    MsgFlag.Res, request.getNType(),
                    request.getNOptType(), error);
            result = session.send(delRequestResponseBuilder.build(), null);
        } else {
          if(otype == OptType.SDM_DELETE) {
        	// Group deletion by group id; SUCCESS only when a row was removed. An unparseable
        	// payload keeps result 0 and gets UNKNOWN_ERROR.
        	if(isGroup){
        		SDMGroup sdmGroup = null;
        		try {
        			result = 0;
					sdmGroup = SDMContact.SDMGroup.parseFrom(data);
					result = resolver.delete(Groups.CONTENT_URI, Groups._ID+" = ? ", new String[]{ String.valueOf(sdmGroup.getGroupID())});   					 
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
        		SDMHeader.ErrType error = (result > 0)?
                        ErrType.SUCCESS: ErrType.UNKNOWN_ERROR;
                SDMHeader.Builder delRequestResponseBuilder = 
                    MessageFactory.buildHeader(MsgFlag.Res, request.getNType(), request.getNOptType(), error);
                delRequestResponseBuilder.setBOptContactGroup(true);
                session.send(delRequestResponseBuilder.build(), null);
                return result;
        	}else{
				// NParam3 other than 1 carries a full SDMContact whose id names the raw contact;
				// NParam3 equal to 1 carries only the unique info string.
				if(request.getNParam3() != 1){
					SDMContact contact = null;
			        try {
			            contact = SDMContact.parseFrom(data);
			        } catch (InvalidProtocolBufferException e) {
			            e.printStackTrace();
			            StorageUtil.logException(e, "");
			        }
	
	            	if(contact != null){
	            		result = deleteContact(contact);
	            	}
	            	
		            // The reply carries ALL_SUCCESS when a row was removed; the method returns 0
		            // either way.
		            SDMHeader.ErrType error = (result > 0)?
		                    ErrType.ALL_SUCCESS: ErrType.UNKNOWN_ERROR;
		            SDMHeader.Builder delRequestResponseBuilder = 
		                MessageFactory.buildHeader(MsgFlag.Res, request.getNType(), request.getNOptType(), error, 0, 0, 0, 0);		
		            session.send(delRequestResponseBuilder.build(), null);
		            return 0;
				}else{
					SDMItemUniqueInfo sdmItemUniqueInfo = null;
					try {
						sdmItemUniqueInfo = SDMItemUniqueInfo.parseFrom(data);
					} catch (InvalidProtocolBufferException e) {
						e.printStackTrace();
					}
					if(sdmItemUniqueInfo != null){
						String id = sdmItemUniqueInfo.getUniqueInfo();
						String [] selectionArgs = {id};
		            	// This path sends no reply of its own; the common reply below goes out
		            	// instead, SUCCESS when a row was deleted.
		            	result = resolver.delete(RawContacts.CONTENT_URI
		    					.buildUpon()
		    					.appendQueryParameter(
		    							ContactsContract
		    									.CALLER_IS_SYNCADAPTER,
		    							"true").build(), RawContacts._ID+" =?", selectionArgs);
					}

				}
        	}
          } else {

			SDMContact contact = null;
			SDMGroup group = null;
	        try {
	        	// The payload is a group or a contact depending on the group flag. A parse failure
	        	// is logged and the shared reply goes out with result 0, that is UNKNOWN_ERROR;
	        	// operation types other than add and update reach it the same way.
	        	if(isGroup){
	        		group = SDMGroup.parseFrom(data); 
	        	}else{
	        		contact = SDMContact.parseFrom(data);
	        	}
	        	if(otype == OptType.SDM_ADD){
	        		if(!isGroup){
						if (contact.hasStructuredName()) {
							Log.v (TAG, "add contact:" + contact.getStructuredName().getNameDisplay());
						}
						boolean skip = false;
				    	// NParam1 equal to 1 runs insertContact in testing mode, so nothing is
				    	// written.
				    	if(request.getNParam1() == 1) {
				    		skip = true;
				    	}
				    	boolean sync_xml = false;
				    	// NParam3 equal to 3 marks an XML import, which skips the duplicate check.
				    	if(request.getNParam3() == 3 ){
				    		sync_xml =true;
				    	}
				    	SDMItemUniqueInfo.Builder insertResponseBuilder = SDMItemUniqueInfo.newBuilder();
		    	        // Example: a new raw contact 57 returns 57 with unique info 57; a
		    	        // duplicate returns 1 with no unique info, which sets the duplicate flag
		    	        // below.
		    	        result = insertContact(contact, insertResponseBuilder, skip,sync_xml);
		    	        if(insertResponseBuilder.hasUniqueInfo()){
		    	        	saveDataResponse = insertResponseBuilder.build();
		    	        }
			    		// 1 is insertContact's duplicate marker unless a raw contact id came back.
			    		if(result == 1 && saveDataResponse == null){
			    		    duplicateFlag=1;
			    		}
	        		}else{

	        		    // The new group id, or -1, becomes the result.
	        		    result = insertGroup(group.getGroupName());
	        		    
	        		}
	        	} else if(otype == OptType.SDM_UPDATE){
	        		if(isGroup){

	        			// Renames the group with this id and answers at once, SUCCESS when a row
	        			// changed.
	        			String groupName = group.getGroupName();
	        			long groupId = group.getGroupID();
	        			ContentValues values = new ContentValues(); 
	        			values.put(Groups.TITLE, groupName);
	        			int count = resolver.update(Groups.CONTENT_URI, values, Groups._ID+" = ?", new String[]{String.valueOf(groupId)});
	        			SDMHeader.Builder delRequestResponseBuilder = MessageFactory.buildHeader(MsgFlag.Res, request.getNType(),
	        					request.getNOptType(), (count > 0)?ErrType.SUCCESS:ErrType.UNKNOWN_ERROR,0,0,0,0);
	        			delRequestResponseBuilder.setBOptContactGroup(true);
	        			session.send(delRequestResponseBuilder.build(), null);
	        			return 0;
	        			
	        		}else{
						// NParam1 equal to 1 makes updateContact change nothing and return 0.
						boolean skip = false;
						if(request.getNParam1() == 1){
							skip = true;
						}

						SDMItemUniqueInfo.Builder updateResponseBuilder = SDMItemUniqueInfo.newBuilder();

						result = updateContact(contact, updateResponseBuilder, skip);
						if(updateResponseBuilder.hasUniqueInfo()){
				    	        	saveDataResponse = updateResponseBuilder.build();
				           }
	        		}
	        	}
			} catch (InvalidProtocolBufferException e) {
			    e.printStackTrace();
		        StorageUtil.logException(e, null);
			}
          }
			
			// Shared reply: the payload is the unique info when one was produced, and the header
			// carries the duplicate flag, the result, and -1 in its last argument when
			// StorageUtil.receiverStopped is set. result is then reset, so these paths return 0.
			int bufferSize = 0;
			byte[] tmpbuf = null;
			if(saveDataResponse !=null){
				bufferSize = saveDataResponse.getSerializedSize();
		    	tmpbuf = saveDataResponse.toByteArray();
			}
			SDMHeader.Builder responseHeaderBuilder = 
					MessageFactory.buildHeader(MsgFlag.Res, request.getNType(), request.getNOptType(), 
					(result==0)?ErrType.UNKNOWN_ERROR:ErrType.SUCCESS,0,bufferSize,duplicateFlag,result,StorageUtil.receiverStopped?-1:0);  
			responseHeaderBuilder.setBOptContactGroup(isGroup);
	        session.send(responseHeaderBuilder.build(), tmpbuf);
	        result =0;
		}
		return result;
	}
	
	/**
	 * Replaces '&', then < and > with entities, and drops every '|'. For example, "a|b" becomes
	 * "ab". A null value throws NullPointerException.
	 */
	public String escapeXml(String value){
		// The ampersand is replaced first so the entities added next are not escaped again: a<b
		// becomes a&lt;b, not a&amp;lt;b. Quotes are left as they are.
		String ret = value.replace("&", "&amp;");
		if (ret.contains("<")){
			ret = ret.replace("<", "&lt;");
		}
		if (ret.contains(">")){
			ret = ret.replace(">", "&gt;");
		}
		
		if (ret.contains("|")){
			ret = ret.replace("|", "");
		}
		
		return ret;
	}
	/**
	 * Reads a file written by exportXml and inserts each contact through onContactParsed as its
	 * contact element closes. tagStack holds the open element names and curTag the innermost one;
	 * each part builder is non-null only while its element is open, and text goes to the first
	 * non-null builder in the order below, which tells the shared type and customLabel tags apart.
	 * Returns true only when the document is read to the end; a missing file or any exception
	 * returns false, with earlier contacts already inserted.
	 */
	public boolean importXml(String srcPath) {
		Reader reader = null;
		
		try {
			reader = new FileReader(new File(srcPath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
		
		Assert.assertNotNull(reader);
		
		boolean imported = false;
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserFactory.newPullParser();
			parser.setInput(reader);
			
			int eventType = parser.getEventType();
			String curTag = null;
			// A local builder shadowing the field, so an import does not disturb the contact being
			// assembled for sending or export.
			SDMContact.Builder contactBuilder = null;
			SDMStructuredName.Builder structuredNameBuilder = null;
			SDMOrganization.Builder organizationBuilder = null;
			SDMPhone.Builder phoneBuilder = null;
			SDMEmail.Builder emailBuilder = null;
			SDMAddress.Builder addressBuilder = null;
			SDMIM.Builder imBuilder = null;
			SDMGroup.Builder groupBuilder = null;
			SDMWEBSITE.Builder websiteBuilder = null;
			SDMEVENT.Builder eventBuilder = null;
			Vector<String> tagStack = new Vector<String>();
			while(eventType != XmlPullParser.END_DOCUMENT) {
	            if(eventType == XmlPullParser.START_DOCUMENT) {
	                Log.v(TAG, "Start document");
	            } else if(eventType == XmlPullParser.START_TAG) {
	            	curTag = parser.getName();
	            	
	                Log.v(TAG, "Start Tag" + "----" + curTag);
	                tagStack.add(curTag);
	                // Each contact element starts a fresh builder, discarding any unfinished one.
	                if (curTag.equals("contact")) {
	                	contactBuilder = SDMContact.newBuilder();
	                } else if(curTag.equals("structuredName")) {
	                	structuredNameBuilder = SDMStructuredName.newBuilder();
	                } else if(curTag.equals("organization")) {
	                	organizationBuilder = SDMOrganization.newBuilder();
	                } else if(curTag.equals("phone")) {
	                	phoneBuilder = SDMPhone.newBuilder();
	                } else if(curTag.equals("email")) {
	                	emailBuilder = SDMEmail.newBuilder();
	                } else if(curTag.equals("address")) {
	                	// address is also the text element inside an email; only an address
	                	// directly inside addresses starts a postal address.
	                	if(tagStack.size() >=2 ){	                		
		                	if(tagStack.get(tagStack.size()-2).equals("addresses")){
	                            addressBuilder = SDMAddress.newBuilder();
		                	}
	                	}

	                	
	                } else if (curTag.equals("im")) {
	                    imBuilder = SDMIM.newBuilder();
	                } else if(curTag.equals("groups")) {
	                	// One builder covers the whole groups element; the nnGroupName case below
	                	// splits it into groups.
	                	groupBuilder = SDMGroup.newBuilder();
	                }  else if(curTag.equals("WebSite")) {
	                	websiteBuilder = SDMWEBSITE.newBuilder();
	                }else if(curTag.equals("Event")){
	                	eventBuilder = SDMEVENT.newBuilder();
	                } else if(curTag.equals("nnGroupName") && groupBuilder != null && groupBuilder.hasGroupName()) {
	                	// <groups> holds every group's name and id in turn: the next name starts a new group
	                	groupBuilder.setId(0);
	                	// Flushing here needs an open contact; the last group is added when groups
	                	// closes.
	                	contactBuilder.addGroup(groupBuilder.build());
	                	groupBuilder = SDMGroup.newBuilder();
	                }
	            } else if(eventType == XmlPullParser.END_TAG) {
	                // At an end tag curTag is the element being closed, because each end tag
	                // restores curTag to the parent.
	                Log.v(TAG, "End Tag" + "----" + curTag);
	                // Part end tags outside a contact are ignored.
	                if (contactBuilder != null) {
		                if(parser.getName().equals("contact")) {
		                		contactBuilder.setId(0);
	        				// 将联系人插入数据库		
		        			SDMContact contact =contactBuilder.build();
		        			  int count=contact.getAddressCount();
                  		     for(int i=0;i<count;i++){
                  		      SDMAddress address=  contact.getAddress(i);
                  		     Log.i(TAG, "city:" +address.getAddrCity());
                  		     Log.i(TAG, "street:" +address.getAddrStreet());
                  		     }
		        			// onContactParsed inserts the contact; dropping the builder makes
		        			// note, nickname and photo text outside a contact be ignored.
		        			onContactParsed(contact);
		        			contactBuilder = null;
			        		
		                } else if(curTag.equals("structuredName")) {
		                	structuredNameBuilder.setId(0);
		                	contactBuilder.setStructuredName(structuredNameBuilder.build());
		                	structuredNameBuilder = null;
		                } else if(curTag.equals("organization")) {
		                	organizationBuilder.setId(0);
		                	contactBuilder.setOrganization(organizationBuilder.build());
		                	organizationBuilder = null;
		                } else if(curTag.equals("phone")) {
		                	phoneBuilder.setId(0);
		                	contactBuilder.addPhone(phoneBuilder.build());
		                	phoneBuilder = null;
		                } else if(curTag.equals("email")) {
		                	emailBuilder.setId(0);
		                	contactBuilder.addEmail(emailBuilder.build());
		                	emailBuilder = null;
		                } else if(curTag.equals("address")) {
		                	if(tagStack.size() >=2 ){
			                	if(tagStack.get(tagStack.size()-2).equals("addresses")){
				                	// Each imported address gets the formatted-address text 1;
				                	// insertContact does not write that column, so it goes no
				                	// further.
				                	addressBuilder.setAddrFormattedAddr("1");
				                	addressBuilder.setId(0);
				                	contactBuilder.addAddress(addressBuilder.build());
				                	addressBuilder = null;
			                	}	                		
		                	}
		                } else if (curTag.equals("im")) {
		                    imBuilder.setId(0);
		                    contactBuilder.addIm(imBuilder.build());
		                    imBuilder = null;
		                } else if(curTag.equals("groups")) {
		                	// Closes the last group of the run; an empty groups element still adds
		                	// one group with no name, which insertContact skips because its name
		                	// is empty.
		                	groupBuilder.setId(0);
		                	contactBuilder.addGroup(groupBuilder.build());
		                	groupBuilder = null;
		                } else if(curTag.equals("WebSite")) {
		                	websiteBuilder.setId(0);
		                	contactBuilder.addWebsite(websiteBuilder.build());
		                	websiteBuilder = null;
		                }else if(curTag.equals("Event")) {
		                	eventBuilder.setId(0);
		                	contactBuilder.addEvent(eventBuilder.build());
		                	eventBuilder = null;
		                }
	                }
	                
	                // The root element is never popped, so the stack never empties.
	                if (tagStack.size() >= 2) {
	                	curTag = tagStack.get(tagStack.size() - 2);
		                tagStack.remove(tagStack.size() - 1);
	                }
	            }else if(eventType == XmlPullParser.TEXT) {
	            	String text = parser.getText();
	            	// Whitespace-only text, such as indentation between elements, is skipped.
	            	if (text.trim().length() <= 0) {
	            		eventType = parser.next();
	            		continue;
	            	}
	            	Log.v(TAG, "---Text" + "----" + text);
	            	
	                if(structuredNameBuilder != null) {
	                	if(curTag.equals("displayName")) {
	                		structuredNameBuilder.setNameDisplay(text);
	                	} else if(curTag.equals("givenName")){
	                		structuredNameBuilder.setNameGiven(text);
	                	} else if(curTag.equals("familyName")) {
	                		structuredNameBuilder.setNameFamily(text);
	                	} else if(curTag.equals("prefixName")) {
	                		structuredNameBuilder.setNamePrefix(text);
	                	} else if(curTag.equals("middleName")) {
	                		structuredNameBuilder.setNamemiddle(text);
	                	} else if(curTag.equals("suffixName")) {
	                		structuredNameBuilder.setNamesuffix(text);
	                	}
	                } else if(organizationBuilder != null) {
	                	if(curTag.equals("company")) {
	                		organizationBuilder.setOrgCompany(text);
	                	} else if(curTag.equals("department")) {
	                		organizationBuilder.setOrgDepartment(text);
	                	} else if(curTag.equals("title")) {
	                		organizationBuilder.setOrgTitle(text);
	                	}
	                } else if(phoneBuilder != null){
	                	if(curTag.equals("number")) {
	                		phoneBuilder.setPhoneNumber(text);
	                	} else if(curTag.equals("type")) {
	                		// Type text is mapped back to an enum name, home to TYPE_HOME; a name
	                		// with no constant makes valueOf throw IllegalArgumentException, which
	                		// ends the import with false.
	                		phoneBuilder.setPhoneType(SDMPhone.PhoneType.valueOf(toTypeName(text)));
	                	} else if(curTag.equals("customLabel")) {
	                		phoneBuilder.setCustomTypeLabel(text);
	                	}
	                } else if(emailBuilder != null) {
	                	// Inside email, address is the mail address; emailBuilder is tested before
	                	// addressBuilder, so it takes this text.
	                	if(curTag.equals("address")) {
	                		emailBuilder.setMailAddress(text);
	                	} else if(curTag.equals("type")) {
	                		emailBuilder.setMailType(SDMEmail.EmailType.valueOf(toTypeName(text)));
	                	} else if(curTag.equals("customLabel")) {
	                		emailBuilder.setCustomTypeLabel(text);
	                	}
	                } else if(addressBuilder != null) {

	                	if(curTag.equals("type")) {
	                		addressBuilder.setAddrType(SDMAddress.AddressType.valueOf(toTypeName(text)));
	                	} else if(curTag.equals("customLabel")) {
	                		addressBuilder.setCustomTypeLabel(text);
	                	} else if(curTag.equals("street")) {
	                		addressBuilder.setAddrStreet(text);
	                	} else if(curTag.equals("city")) {
	                		addressBuilder.setAddrCity(text);
	                	}else if(curTag.equals("region")) {
	                		addressBuilder.setAddrRegion(text);
	                	}
	                	else if(curTag.equals("postcode")) {
	                		addressBuilder.setAddrPostcode(text);
	                	} else if(curTag.equals("country")) {
	                		addressBuilder.setAddrCountry(text);
	                	}
	                	Log.i("jdoe",addressBuilder.toString()+"");
	                	
	                } else if (imBuilder != null) {
	                	if (curTag.equals("data")) {
	                		imBuilder.setImData(text);
	                	} else if (curTag.equals("type")) {
	                	    imBuilder.setImType(SDMIM.IMType.valueOf(toTypeName(text)));
	                	} else if (curTag.equals("customTypeLabel")) {
                            imBuilder.setCustomTypeLabel(text);
                        } else if (curTag.equals("protocol")) {
                            imBuilder.setImProtocol(SDMIM.IMProtocol.valueOf(toProtocolName(text)));
                        } else if (curTag.equals("customProtocol")) {
                            imBuilder.setCustomProtocol(text);
                        }
	                } else if(groupBuilder != null) {
	                	if(curTag.equals("nnGroupName")) {
	                		groupBuilder.setGroupName(text);
	                	} else if(curTag.equals("nnGroupID")) {
	                		groupBuilder.setGroupID(Long.parseLong(text));
	                	}
	                } else if(websiteBuilder != null) {
	                	if(curTag.equals("type")) {
	                		websiteBuilder.setWebType(SDMContact.SDMWEBSITE.WEBSITETYPE.valueOf(toTypeName(text)));
	                	} else if(curTag.equals("url")) {
	                		websiteBuilder.setWebUrl(text);
	                	} else if(curTag.equals("customTypeLabel")) {
	                		websiteBuilder.setCutomTypeLabel(text);
	                	}
	                } else if(eventBuilder != null) {
	                	if(curTag.equals("type")) {
	                		eventBuilder.setEventType(SDMEVENT.EVENTTYPE.valueOf(toTypeName(text)));
	                	} else if(curTag.equals("customTypeLabel")) {
	                		eventBuilder.setEventLabel(text);
	                	} else if(curTag.equals("start_date")) {
	                		// Millisecond text as written by writeXml; a non-numeric value throws
	                		// NumberFormatException and ends the import.
	                		eventBuilder.setN64StartDateMSec(Long.valueOf(text));
	                	}
	                } else if(curTag.equals("note")) {
	                	if (contactBuilder != null) {
	                		contactBuilder.setNote(text);	
	                	}
	                	
	                } else if(curTag.equals("nickName")) {
	                	if (contactBuilder != null) {
	                		contactBuilder.setNickName(text);
	                	}
	                	
	                } else if(curTag.equals("photo") && contactBuilder != null) {

		                // Besides setting the contact photo, the decoded bytes are inserted at
		                // once as a separate Photo data row with raw contact id 0, apart from the
		                // later contact insert that also carries the photo.
		                ByteString photo = ByteString.copyFrom(Base64.decode(text, Base64.DEFAULT));
		                contactBuilder.setPhoto(photo);
	                	
		            	// 保存photo到数据库
	            		ContentValues values = new ContentValues();
	    		    	values.put(Photo.RAW_CONTACT_ID, 0);
	    		    	values.put(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
	    		    	values.put(Photo.PHOTO, photo.toByteArray());
	    		    	
	    		    	resolver.insert(Data.CONTENT_URI, values);	            		
	                }
	            }
	            eventType = parser.next();
	        }
			
			// success
			imported = true;
			if(reader != null) {
				reader.close();
			}
		} catch(XmlPullParserException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}catch(Exception e){
            e.printStackTrace();
        }
		return imported;
	}
	
	/**
	 * Writes every raw contact to dstPath as XML under a ContactRecords root, grouping sorted Data
	 * rows by raw contact id as getAllContacts does but calling writeXml instead of sendContact.
	 * The listener can stop it early, and with no rows no root element is written. Returns true
	 * once the document is finished and the file closed; serializer and I/O errors give false.
	 */
	public boolean exportXml(String dstPath) {
		Cursor cursor = null;
		boolean result = false;
		Uri uri = Data.CONTENT_URI;
		String[] projection = {Data._ID, Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, 
				Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11,
				Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15 };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = Data.RAW_CONTACT_ID;
		cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		
		if (cursor == null) {
			return false;
		}

		int currentRawContactId = -1;
		Map<Integer, String> groups = getGroupNames();
		int max = cursor.getCount();
		
		try {
			
			XmlSerializer serializer = new XmlWriter();
			File file = new File(dstPath);
			FileWriter fileWriter = new FileWriter(file);
			serializer.setOutput(fileWriter);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("UTF-8",
					Boolean.valueOf(true));

			if(cursor.moveToFirst()) {
				serializer.startTag("", "ContactRecords");
				do {
					// 获取本行数据的MIME类型
					String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
					// 获取rawConractId
					int rawContactId = cursor.getInt(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
					// 只要arwContactId发生了切换，就表明了之前的联系人信息结束，开始处理下一个联系人
					if (rawContactId != currentRawContactId) {
						// Row 0 starts the first contact; each later change of id writes the
						// finished one.
						if (cursor.getPosition() != 0) {
							writeXml(serializer, contactBuilder.build());
						}
						contactBuilder.clear();
						currentRawContactId = rawContactId;
					}
					parseDataRow(cursor, groups, mimeType, currentRawContactId);
					// The last row writes the final contact, which has no following change of id.
					if (cursor.getPosition() == max - 1 && cursor.getPosition() != 0) {
						writeXml(serializer, contactBuilder.build());
					}

				}while ((null == listener || listener.shouldContinue(cursor.getPosition(), cursor.getCount())) && cursor.moveToNext());
				if(!cursor.isClosed()){
					cursor.close();
				}
				serializer.endTag("", "ContactRecords");
			}

			serializer.endDocument();
			fileWriter.close();
			
			
			result = true;
		} catch (IllegalArgumentException e) {
			result = false;
			e.printStackTrace();
			
		} catch(IllegalStateException e) {
			result = false;
			e.printStackTrace();
		}catch(IOException e) {
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}
}
