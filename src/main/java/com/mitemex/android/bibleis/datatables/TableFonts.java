/*
 * Records font rows in the fonts table and resolves the font a Bible volume uses, keeping each
 * font under its own folder beneath the web assets path. insertOrReplaceFonts creates that folder
 * and writes the row. getFont finds a font id through volume_table rows sharing the volume's
 * language and version codes, then reads the fonts row and builds the local file path with
 * getFontsPath. checkFont adds a file-existence check to that lookup.
 */
package com.mitemex.android.bibleis.datatables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Font;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.io.File;

import org.json.simple.JSONObject;

public class TableFonts {



    public static String getFontsPath(Context context, String fontName){

        File fontsPath = GlobalResources.getWebAssetsPath(context);
        if (fontsPath != null)
        {
            // Spaces are stripped from the whole path, base included: font name "Noto Sans" gives
            // ".../fonts/NotoSans/". Returns null when no web assets path is available.
            return (fontsPath.toString()+"/fonts/"+fontName+"/").replace(" ","");
        }
        return null;
    }

    public static void insertOrReplaceFonts(SQLiteDatabase db,Context context,String damId,JSONObject jFonts){


                      try
                      {

                          String fontName = jFonts.getString("name");
                          String dirPath = getFontsPath(context,fontName);
                          File dirs = new File(dirPath);

                          // An existing folder is taken to mean the font is already recorded, so
                          // nothing is written. The folder is made before the row is built, so a
                          // failure after mkdirs still leaves it, and later calls then skip this
                          // font.
                          if(!dirs.exists()){
                              dirs.mkdirs();
                              ContentValues values = new ContentValues();
                              values.put("font_id",jFonts.getString("id"));
                              values.put("name",fontName);
                              values.put("url",jFonts.getString("base_url"));

                              // files
                              JSONObject files =(JSONObject) jFonts.get("files");
                              values.put("file",files.getString("ttf"));

                              // db.replace inserts the row, or replaces a row it conflicts with on
                              // a unique constraint.
                              db.replace("fonts", null, values);
                          }

                      } catch (Exception e){
                          e.printStackTrace();
                      }

    }
    public static Font getFont( Context context, String damId){

        Font font = null;
        try
        {


                 SQLiteDatabase db = DBContent.getDatabase(context);
                 if (null != db)
                 {
                     String fontId = null;

                     String languageCode = Volume.getLanguageCodeFromDamId(damId);
                     String versionCode = Volume.getVersionCodeFromDamId(damId);

                     // The LIKE pattern matches any dam_id starting with the language and version
                     // codes, so any volume of that version can supply the font. The empty second
                     // argument excludes blank font ids, and NULL font ids also fail the != test
                     // in SQL.
                     String[] where_args = new String[]{languageCode+versionCode+"%", ""};
                     Cursor cursor_1 = db.query("volume_table",new String[]{"font_id"},"dam_id LIKE ? AND font_id !=?",where_args,null,null,null);

                     if(cursor_1 != null){

                         // Only the first matching row is used.
                         if(cursor_1.moveToFirst()){
                             fontId   = cursor_1.getString(cursor_1.getColumnIndex("font_id"));
                         }

                         cursor_1.close();
                     }

                     if(fontId != null){


                         where_args = new String[]{fontId};

                         Cursor cursor_2 = db.query("fonts",null,"font_id=?",where_args,null,null,null);

                         if(cursor_2 != null){

                             if(cursor_2.moveToFirst()){
                                 String font_id   = cursor_2.getString(cursor_2.getColumnIndex("font_id"));
                                 String name   = cursor_2.getString(cursor_2.getColumnIndex("name"));
                                 String file   = cursor_2.getString(cursor_2.getColumnIndex("file"));

                                 String filePath = getFontsPath(context,name);
                                 // The file name is appended to the folder path, which already
                                 // ends with a slash.
                                 filePath += file;
                                 String url   = cursor_2.getString(cursor_2.getColumnIndex("url"));

                                 font = new Font(font_id,name,filePath,url,file);
                             }
                             cursor_2.close();
                         }
                     }
                 }


        } catch (Exception e){

        }


        // Any exception, a missing database, no matching volume or no fonts row all return null.
        return font;
    }

    // 1: font file present, 0: font file missing, 2: no font for this volume
    public static int checkFont(Context context, String damId){

         // Because getFont hides failures as null, a lookup error is reported as 2, the same as a
         // volume without a font.
         Font font = getFont(context,damId);

        if(font != null){
            File f = new File(font.getFontFilePath());
            return f.exists()?1:0;
        }

       return 2;

    }


}
