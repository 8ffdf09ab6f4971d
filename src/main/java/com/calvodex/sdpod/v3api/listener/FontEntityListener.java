/*
 * Keeps uploaded and system fonts in step with the files and theme settings that use them,
 * reacting after font records are added, updated or deleted. On add, an uploaded font file is
 * copied from its attachment location into a per-font folder under the custom font directory. On
 * update or delete of an uploaded font, fontStyleUpdate rebuilds the custom_font.css stylesheet
 * from the enabled uploaded fonts. When the changed or deleted font is the admin-set family,
 * updatetoGlobalpersonalizeTable writes the new family into the rta global config, the theme CSS
 * settings and the GlobalPersonalize row.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FontEntityListener implements EntityListener{
	
	private static Logger logger = Logger.getLogger(FontEntityListener.class.getName());
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
		//Copy Uploaded attachment File into the new location.
		if( event.request.operation.equals(EntityOperation.ADD)){
			JSONObject inputJSON = event.request.inputData.getInputJSON();
			JSONObject fontfilepath = inputJSON.getJSONObject("fonts");
			// Only an input of type newfontfile carries an uploaded file to copy; other font types
			// add no files.
			if("newfontfile".equals(fontfilepath.getString("type"))){
				// The attachment id comes from the saved bean's font_file object. The destination
				// folder name is the new font record's id, with directory traversal characters
				// removed.
				String fontattachid = event.new_beanobj.getJSONObject("font_file").get("id").toString();
			    String newfileid=event.new_beanobj.getString("id");
			    newfileid=SecurityUtil.getInstance().removeDirectoryTraversalChars(newfileid);
			    String filePath = getFileAttachmentPath(Long.parseLong(fontattachid));
			    String absfilePath = AttachmentUtil.getInstance().getAbsolutePath(filePath);
			    String sdpHomePath =new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath(); 
			    String canonicalFilePath = new File(absfilePath).getCanonicalPath();
			    // Copying proceeds only when the canonical attachment path lies under the
			    // canonical root directory. Otherwise nothing is copied and no error is raised.
			    if(canonicalFilePath.startsWith(sdpHomePath)){
				    String fontattachname=event.new_beanobj.getJSONObject("font_file").getString("name");
				    fontattachname = SecurityUtil.getInstance().removeDirectoryTraversalChars(fontattachname);
				    Long authID = AttachmentUtil.getInstance().getAuthenticationIDForHelpDesk();
					Boolean isSecureFileExist = false;
					// A password-protected zip is first unpacked with the helpdesk authentication
					// id. When the returned flag is true, the file at the attachment path is
					// deleted after the copy.
					if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(absfilePath)){
						isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(absfilePath, authID);
					}
				    File file = new File(canonicalFilePath);
				    String newFilePath=sdpHomePath+File.separator+ "custom"+ File.separator +"font" + File.separator+newfileid+File.separator+fontattachname;
				    File mfile = new File(newFilePath);
				    File dir = mfile.getParentFile();
				    dir.mkdirs();
					FileUtils.copyFile(file, mfile);
					if(isSecureFileExist){
						AttachmentUtil.getInstance().deleteAttachmentFile(absfilePath);
					}
			    }
	        }
		}
		
		//to update the font family to admin set font in rta global config and global personalize data in UI while update of the font
		if( event.request.operation.equals(EntityOperation.UPDATE)){
			// For an uploaded font, the stylesheet is rebuilt on every update, before any family
			// change is handled.
			if("newfontfile".equals(event.new_beanobj.getString("type"))){
				fontStyleUpdate(event);
				
			}
			if("newfontfile".equals(event.new_beanobj.getString("type")) ||"osfonts".equals(event.new_beanobj.getString("type")) ){
				String newfontname = event.new_beanobj.getString("name");
				String oldfontname = event.old_ro_beanobj.getString("name");
				// The theme is changed only when the name changed, the admin-set family equals the
				// old style and the style itself changed. A rename that keeps the same style
				// leaves the theme alone.
				if(!newfontname.equals(oldfontname)){
					String newfontstyle =event.new_beanobj.getString("style");
					String oldfontstyle = event.old_ro_beanobj.getString("style");
					String stroedthemefont  =  CSSUtil.getInstance().getAdminSetFontFamily();
					if(stroedthemefont.equals(oldfontstyle) && !newfontstyle.equals(oldfontstyle)){
						updatetoGlobalpersonalizeTable(event.new_beanobj.getString("style"));
					}
				
				}
			}
		}
		
		//to update the font family to default in rta global config and global personalize data in UI while delete of the font
		if( event.request.operation.equals(EntityOperation.DELETE)){
			
			// A deleted uploaded font loses its file and then the folder named by its id. After
			// that the stylesheet is rebuilt from the fonts that remain.
			if("newfontfile".equals(event.old_ro_beanobj.getString("type"))){
				//to delete the uploaded font files and folders
				String fontid = event.old_ro_beanobj.getString("id");
			    String fontname=event.old_ro_beanobj.getString("filename");
			    fontname=SecurityUtil.getInstance().removeDirectoryTraversalChars(fontname);
			    String fontDirpath = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"font"+File.separator+fontid;
			    String fontFilepath = fontDirpath+File.separator+fontname;
			    CommonUtil.getInstance().deleteFile(fontFilepath);
			    CommonUtil.getInstance().deleteFile(fontDirpath);	

			    fontStyleUpdate(event);
			
				
			}
			
			
			if("newfontfile".equals(event.old_ro_beanobj.getString("type")) || "osfonts".equals(event.old_ro_beanobj.getString("type")) ){
				String stroedthemefont  =  CSSUtil.getInstance().getAdminSetFontFamily();
				String oldfontstyle = event.old_ro_beanobj.getString("style");
			  	// If the deleted font was the admin-set family, the theme falls back to Roboto,
			  	// Arial.
			  	if(stroedthemefont.equals(oldfontstyle)){
					updatetoGlobalpersonalizeTable("Roboto, Arial");
			  	}
			}	
		}
		
	}
	
	/**
	 * Applies a font family in three places: the rta font-family global config, the theme_settings
	 * UI customization (which is then applied as CSS), and the DATA JSON of the GlobalPersonalize
	 * row keyed theme_settings. The last step is skipped when no such row is found.
	 */
	public void updatetoGlobalpersonalizeTable(String fontstyle) throws Exception{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("font-family","rta", fontstyle);
		 JSONObject themeset=CSSUtil.getInstance().getUICustomization("theme_settings");
	     themeset.put("font_family", fontstyle);
	     CSSUtil.getInstance().applyCustomizedCssSettings(themeset);
		 Criteria personalizeCrit = new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings", Criteria.EQUAL);
		 DataObject personalizeDataDO = DBUtilities.getInstance().getRows("GlobalPersonalize", personalizeCrit);
		 Row personalizeRow =null;
		 if(personalizeDataDO.containsTable("GlobalPersonalize")){
			 personalizeRow = personalizeDataDO.getRow("GlobalPersonalize");
			 JSONObject data=new JSONObject();
			 if(personalizeRow!=null){
				 data= new JSONObject(personalizeRow.getString("DATA"));
				 data.put("font_family",fontstyle);
				 personalizeRow.set("DATA", data);
				 personalizeDataDO.updateRow(personalizeRow);
				 DataAccessUtil.getInstance().update(personalizeDataDO);
			 }
		
		 }
	}
	
	public void fontStyleUpdate(EntityEvent event) throws Exception{
		JSONObject list_info =new JSONObject();
		// Asks for 100 rows in a single call; no further pages are fetched.
		list_info.put("row_count", 100);
		JSONObject search_criteria = new JSONObject();
		search_criteria.put("field", "type").put("value", "newfontfile").put("condition","contains");
		search_criteria.put("children", new JSONArray().put(new JSONObject().put("field", "is_enabled").put("value", true).put("condition", "eq").put("logical_operator", "and")));
		list_info.put("search_criteria", search_criteria);	

		APIResult fontapiResult = SDPAPIUtil.invokeListAPICall("fonts", list_info, null, null, true, false).result;
		if (fontapiResult.er.getFinalStatus() == MessageType.SUCCESS) {
			String cssStyle = new String();
		    JSONArray fontdata = fontapiResult.getResultJSON(EntityOperation.GET).optJSONArray("fonts");
		    for(int i=0;i<fontdata.length();i++){
		    	String fontid = fontdata.getJSONObject(i).getString("id");
		    	String fontname = fontdata.getJSONObject(i).getString("name");
		    	String attachname =fontdata.getJSONObject(i).getString("filename");
		    	String fonttype = "";
		    	// The format comes from the text after the last dot: .woff gives woff, .woff2
		    	// gives woff2, .otf gives opentype, and anything else, such as .ttf, stays
		    	// truetype. A filename with no dot makes lastIndexOf return -1, and substring(-1)
		    	// throws.
		    	int fontnameindex = attachname.lastIndexOf(".");
		    	fonttype = attachname.substring(fontnameindex);
		    	String formattype = "truetype";
		    	if(fonttype.equals(".woff")){
		    		formattype = "woff";
		    	}
		    	if(fonttype.equals(".woff2")){
		    		formattype = "woff2";
		    	}
		    	if(fonttype.equals(".otf")){
		    		formattype = "opentype";
		    	}
		    	
		    	// Name and file are inserted as they are, inside single quotes. For id 7, name
		    	// Brand and file brand.otf, the rule reads font-family 'Brand' with src
		    	// url('/custom/font/7/brand.otf') format('opentype').
		    	String styleString = "@font-face { font-family: '" + fontname + "'; src: url('/custom/font/" + fontid + "/"
						+ attachname + "') format('" + formattype+ "'); font-weight: normal; font-style: normal;}";
		    	cssStyle += styleString;
		    }
		    String stylePath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "style" + File.separator + "custom_font.css";
		    // Overwrites root/custom/style/custom_font.css with the concatenated rules, or with an
		    // empty string if no font matched.
		    CommonUtil.getInstance().writeFile(stylePath, cssStyle, SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "style" + File.separator);
		    // Records the current time as the UI timestamp global config value after each rewrite.
		    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("timestamp", "UI", ""+System.currentTimeMillis());
		
		}
	}
	
	/**
	 * Returns null when the lookup returns no data. Errors are printed and passed on.
	 */
	private String getFileAttachmentPath(Long attachId) throws Exception{
		String attachPath = null;
		try {
			APIResult apiResult = SDPAPIUtil.invokeGetAPI("attachment", attachId, null, null, false, false,
					false, null).result;
			// The attachment details are taken from the response's data object and must hold a
			// path string.
			JSONObject attachmentDetails = (JSONObject) apiResult.er.getData();
			if (attachmentDetails != null) {
				attachPath = attachmentDetails.getString("path");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return attachPath;
	}
	
}
