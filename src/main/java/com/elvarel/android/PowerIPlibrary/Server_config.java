/*
 * Holds the settings of up to fifty servers as parallel string arrays indexed by server slot, and
 * stores them in a private text file of fifteen lines per slot. save and load are mirror images:
 * save packs several flags into one line with multiple_write, and load unpacks them with
 * multiple_read, falling back to defaults for missing fields. initialise, initialise_variables or
 * refresh must run before anything else, because file access, preferences and resource lookups all
 * go through the stored Context. Editing methods shift every array in step so a slot's fields stay
 * together, and build_favourites derives up to eight quick-access outputs from the per-server
 * flags. export_servers and import_servers pass the same file format through DES, keyed from a
 * SHA-256 hash of a password.
 */
package com.elvarel.android.PowerIPlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Server_config
{
	/**
	 * Set true only after a complete read or after defaults are installed; while it is false,
	 * initialise and refresh read the file again.
	 */
	public Boolean loaded							= false;
	/**
	 * When true, the next refresh reloads from the file and replaces in-memory edits; only the
	 * no-argument load clears it.
	 */
	public Boolean transiently_modified				= false;
	/**
	 * Set when load finds no config file and builds defaults; nothing in this class clears it.
	 */
	public Boolean first_run						= false;
	/**
	 * When true, both load and save call enforce_lite, so the lite limits apply to what is read
	 * and to what is written.
	 */
	public Boolean running_lite 					= false;
	
	/**
	 * The arrays have one extra slot. load, save, insert and delete only use slots 0 to 49, and
	 * blank leaves server_defined[50] at "0", so the counting loops stop there.
	 */
	public final int number_of_supported_servers	= 50;
	
	/**
	 * Every flag is stored as the string "1" or "0" and tested with contains("1"). Defined servers
	 * are expected to fill slots from 0 with no gaps, because the counting methods stop at the
	 * first undefined slot.
	 */
	public String[] server_nickname           		= new String[number_of_supported_servers+1];
	public String[] server_defined           		= new String[number_of_supported_servers+1];
	public String[] server_enabled           		= new String[number_of_supported_servers+1];	
	public String[] server_protected           		= new String[number_of_supported_servers+1];	
	public String[] server_sched_enabled           	= new String[number_of_supported_servers+1];	
	public String[] server_type           			= new String[number_of_supported_servers+1];
	public String[] username              			= new String[number_of_supported_servers+1];
	public String[] password              			= new String[number_of_supported_servers+1];
	public String[] server_address        			= new String[number_of_supported_servers+1];
	public String[] server_port           			= new String[number_of_supported_servers+1];
	public String[] server_get_outputs    			= new String[number_of_supported_servers+1];
	public String[] output1name       				= new String[number_of_supported_servers+1];
	public String[] output2name       				= new String[number_of_supported_servers+1];
	public String[] output3name       				= new String[number_of_supported_servers+1];
	public String[] output4name       				= new String[number_of_supported_servers+1];
	public String[] server_timed_toggle_enabled    	= new String[number_of_supported_servers+1];
	public String[] server_timed_toggle_timer    	= new String[number_of_supported_servers+1];
	public String[] server_timed_toggle_prompt    	= new String[number_of_supported_servers+1];
	public String[] server_advanced_config_enabled  = new String[number_of_supported_servers+1];	
	public String[] output1fav            			= new String[number_of_supported_servers+1];
	public String[] output2fav            			= new String[number_of_supported_servers+1];
	public String[] output3fav            			= new String[number_of_supported_servers+1];
	public String[] output4fav            			= new String[number_of_supported_servers+1];
	public String[] server_use_https 				= new String[number_of_supported_servers+1];
	public String[] specify_location 				= new String[number_of_supported_servers+1];
	public String[] latitude 						= new String[number_of_supported_servers+1];
	public String[] longitude 						= new String[number_of_supported_servers+1];
	public String[] timezone 						= new String[number_of_supported_servers+1];
	
	/**
	 * Eight favourite entries rebuilt by build_favourites; entry i stands for output
	 * favourites_server_output[i] (1 to 4) of server slot favourites_server[i].
	 */
	public String[] favourites_names				= new String[8];
	public boolean[] favourites_defined				= new boolean[8];
	public boolean[] favourites_enablable			= new boolean[8];
	public boolean[] favourites_enabled	 			= new boolean[8];
	public int[] favourites_server 					= new int[8];
	public int[] favourites_server_output			= new int[8];
	public boolean[] favourites_onoff 				= new boolean[8];
	public boolean[] favourites_read	 			= new boolean[8];
	/**
	 * Counts every favourite flag that was seen, so it can go past eight even though only eight
	 * entries are stored.
	 */
	public int number_of_favourites 				= 0;	
	
	/**
	 * Set by initialise_variables or refresh; load, save, set_up_defaults, server_index and
	 * server_code all depend on it.
	 */
	Context application_context;

	int device_seed() { int seed=0; return seed; }
	
	/**
	 * Counts defined slots from 0 up to the first undefined one, so a gap hides later servers;
	 * with slots 0, 1 and 2 defined it returns 3, which copy_server then uses as the next free
	 * slot.
	 */
	int number_of_servers() {	int counter = 0;
								while ((server_defined[counter].contains("1")) && (counter<number_of_supported_servers)) { counter=counter+1; }
								return(counter); }
	
	int number_of_enabled_servers() {	int counter = 0; int enabled = 0;
								// Counts enabled servers only within that same leading run of
								// defined slots.
								while ((server_defined[counter].contains("1")) && (counter<number_of_supported_servers)) { if (server_enabled[counter].contains("1")) { enabled=enabled+1; } counter=counter+1; }
								return(enabled); }

	/**
	 * Finds the position of the server's stored type code in the ServerTypeValues resource array;
	 * for example, with values {"1","2","3"} and type "2" the loop stops at 1.
	 */
	int server_index(int number) {  Boolean found = false;
									String server_id = server_type[number];
									int counter = 0;
									String[] server_string_refs = application_context.getResources().getStringArray(R.array.ServerTypeValues);
									while ((counter < server_string_refs.length)&&(!found)) {
										if (server_string_refs[counter].equals(server_id)) {
											found = true; }
										else {
											counter=counter+1; }
										}
									// Reaching the end means no code matched, so the first
									// position is returned; type "9" in the example above gives 0,
									// not 3.
									if (counter==server_string_refs.length) { counter = 0; }
									return(counter); }

	/**
	 * Reverse of server_index: returns the type code stored at a position in the same resource
	 * array; a position outside the array throws.
	 */
	String server_code(int number) { String[] server_string_refs = application_context.getResources().getStringArray(R.array.ServerTypeValues);
									return(server_string_refs[number]); }

	/**
	 * Resets every slot, including the extra slot 50, to the same defaults load falls back to, and
	 * clears loaded so the next initialise or refresh reads the file again.
	 */
	public void blank() { for (int counter=0; counter < number_of_supported_servers+1; counter=counter+1) {
				server_nickname[counter] = "";
				server_defined[counter] = "0";
				server_enabled[counter] = "0";
				server_protected[counter] = "0";
				server_sched_enabled[counter] = "0";
				server_type[counter] = "0";
				username[counter] =  "";
				password[counter] =  "";
				server_address[counter] =  "";
				server_port[counter] =  "";
				server_get_outputs[counter] =  "0";
				output1name[counter] =  "Output 1";
				output2name[counter] =  "Output 2";
				output3name[counter] =  "Output 3";
				output4name[counter] =  "Output 4";
				server_timed_toggle_enabled[counter] =  "0";
				server_timed_toggle_timer[counter] =  "15";
				server_timed_toggle_prompt[counter] =  "1";
				server_advanced_config_enabled[counter] = "0";
				output1fav[counter] =  "0";
				output2fav[counter] =  "0";
				output3fav[counter] =  "0";
				output4fav[counter] =  "0";
				server_use_https[counter] =  "0";
				specify_location[counter] =  "0";
				latitude[counter] =  "0.0";
				longitude[counter] =  "0.0";
				timezone[counter] =  "GMT+00:00";
			}
			loaded = false; }

	/**
	 * Loads only if nothing is loaded yet, so repeated calls keep edits made in memory.
	 */
	public void initialise(Context appn_context)
	{
		initialise_variables(appn_context);
		if (!loaded) { load(); }
	}
	
	public void initialise_variables(Context appn_context)
	{
		application_context = appn_context;
	}	

	/**
	 * Replaces the context, then reloads when nothing is loaded or transiently_modified is set;
	 * unsaved edits are lost in that case.
	 */
	public void refresh(Context appn_context)
	{
		application_context = appn_context;		
		if ((transiently_modified) || (!loaded)) {
			load(); }	
	}
	
	/**
	 * Shifts slots number to 48 up by one and then blanks slot number, so whatever was in slot 49
	 * is overwritten. insert_server(2) copies 48 to 49 first and 2 to 3 last; going from the top
	 * down reads each source before it is overwritten.
	 */
	public void insert_server(int number) { for (int counter=49; counter > number; counter=counter-1) {
													server_nickname[counter] = server_nickname[counter-1];
													server_defined[counter] = server_defined[counter-1];
													server_enabled[counter] = server_enabled[counter-1];
													server_protected[counter] = server_protected[counter-1];
													server_sched_enabled[counter] = server_sched_enabled[counter-1];
													server_type[counter] = server_type[counter-1];
													username[counter] = username[counter-1];
													password[counter] = password[counter-1];
													server_address[counter] = server_address[counter-1];
													server_port[counter] = server_port[counter-1];																				
													server_get_outputs[counter] = server_get_outputs[counter-1];
													output1name[counter] = output1name[counter-1];
													output2name[counter] = output2name[counter-1];
													output3name[counter] = output3name[counter-1];
													output4name[counter] = output4name[counter-1];
													server_timed_toggle_enabled[counter] = server_timed_toggle_enabled[counter-1];
													server_timed_toggle_timer[counter] = server_timed_toggle_timer[counter-1];
													server_timed_toggle_prompt[counter] = server_timed_toggle_prompt[counter-1];
												 	server_advanced_config_enabled[counter] = server_advanced_config_enabled[counter-1];
													output1fav[counter] = output1fav[counter-1];
													output2fav[counter] = output2fav[counter-1];
													output3fav[counter] = output3fav[counter-1];
													output4fav[counter] = output4fav[counter-1];
													server_use_https[counter] = server_use_https[counter-1];
													specify_location[counter] = specify_location[counter-1];
													latitude[counter] = latitude[counter-1];
													longitude[counter] = longitude[counter-1];
													timezone[counter] = timezone[counter-1]; }
											blank_server(number); }
	
	/**
	 * Copies every field of slot from, closes its gap with delete_server, opens a new gap with
	 * insert_server, writes the copy there and returns the slot it ended in.
	 */
	int move_server(int from, int to) { int counter = from;
															String tmp_server_nickname = server_nickname[counter];
															String tmp_server_defined = server_defined[counter];
															String tmp_server_enabled = server_enabled[counter];
															String tmp_server_protected = server_protected[counter];
															String tmp_server_sched_enabled = server_sched_enabled[counter];
															String tmp_server_type = server_type[counter];
															String tmp_username = username[counter];
															String tmp_password = password[counter];
															String tmp_server_address = server_address[counter];
															String tmp_server_port = server_port[counter];
															String tmp_server_get_outputs = server_get_outputs[counter];
															String tmp_output1name = output1name[counter];
															String tmp_output2name = output2name[counter];
															String tmp_output3name = output3name[counter];
															String tmp_output4name = output4name[counter];
															String tmp_server_timed_toggle_enabled = server_timed_toggle_enabled[counter];
															String tmp_server_timed_toggle_timer = server_timed_toggle_timer[counter];
															String tmp_server_timed_toggle_prompt = server_timed_toggle_prompt[counter];
														 	String tmp_server_advanced_config_enabled = server_advanced_config_enabled[counter];
															String tmp_output1fav = output1fav[counter];
															String tmp_output2fav = output2fav[counter];
															String tmp_output3fav = output3fav[counter];
															String tmp_output4fav = output4fav[counter];
															String tmp_server_use_https = server_use_https[counter];
															String tmp_specify_location = specify_location[counter];
															String tmp_latitude = latitude[counter];
															String tmp_longitude = longitude[counter];
															String tmp_timezone = timezone[counter];
											delete_server(from);
											// Deleting from shifts later entries down by one, so a
											// downward move targets to-1. Moving 1 to 4 ends at
											// slot 3, just before the entry that was at 4; moving
											// 4 to 1 ends at slot 1. Either way the entry lands
											// before the one that was at to.
											if (to > from) { counter = to-1; } else { counter = to; }
											insert_server(counter);
															server_nickname[counter] = tmp_server_nickname;
															server_defined[counter] = tmp_server_defined;
															server_enabled[counter] = tmp_server_enabled;
															server_protected[counter] = tmp_server_protected;
															server_sched_enabled[counter] = tmp_server_sched_enabled;
															server_type[counter] = tmp_server_type;
															username[counter] = tmp_username;
															password[counter] = tmp_password;
															server_address[counter] = tmp_server_address;
															server_port[counter] = tmp_server_port;
															server_get_outputs[counter] = tmp_server_get_outputs;
															output1name[counter] = tmp_output1name;
															output2name[counter] = tmp_output2name;
															output3name[counter] = tmp_output3name;
															output4name[counter] = tmp_output4name;
															server_timed_toggle_enabled[counter] = tmp_server_timed_toggle_enabled;
															server_timed_toggle_timer[counter] = tmp_server_timed_toggle_timer;
															server_timed_toggle_prompt[counter] = tmp_server_timed_toggle_prompt;																				
															server_advanced_config_enabled[counter] = tmp_server_advanced_config_enabled;
															output1fav[counter] = tmp_output1fav;
															output2fav[counter] = tmp_output2fav;
															output3fav[counter] = tmp_output3fav;
															output4fav[counter] = tmp_output4fav;
															server_use_https[counter] = tmp_server_use_https;
															specify_location[counter] = tmp_specify_location;
															latitude[counter] = tmp_latitude;
															longitude[counter] = tmp_longitude;
															timezone[counter] = tmp_timezone;
											return(counter);	}

	
	/**
	 * Writes the same defaults as blank, for one slot only, and leaves loaded unchanged.
	 */
	public void blank_server(int counter) { 
			server_nickname[counter] = "";
			server_defined[counter] = "0";
			server_enabled[counter] = "0";
			server_protected[counter] = "0";
			server_sched_enabled[counter] = "0";
			server_type[counter] = "0";
			username[counter] =  "";
			password[counter] =  "";
			server_address[counter] =  "";
			server_port[counter] =  "";
			server_get_outputs[counter] =  "0";
			output1name[counter] =  "Output 1";
			output2name[counter] =  "Output 2";
			output3name[counter] =  "Output 3";
			output4name[counter] =  "Output 4";
			server_timed_toggle_enabled[counter] =  "0";
			server_timed_toggle_timer[counter] =  "15";
			server_timed_toggle_prompt[counter] =  "1";
			server_advanced_config_enabled[counter] = "0";
			output1fav[counter] =  "0";
			output2fav[counter] =  "0";
			output3fav[counter] =  "0";
			output4fav[counter] =  "0";
			server_use_https[counter] =  "0";
			specify_location[counter] =  "0";
			latitude[counter] =  "0.0";
			longitude[counter] =  "0.0";
			timezone[counter] =  "GMT+00:00"; }

	/**
	 * Shifts slots number+1 to 49 down by one. The loop leaves counter at 49, so the last slot is
	 * blanked; for number 49 the loop does not run and only slot 49 is blanked.
	 */
	public void delete_server(int number) { int counter = number;
											for (counter=number; counter < 49; counter=counter+1) {
													server_nickname[counter] = server_nickname[counter+1];
													server_defined[counter] = server_defined[counter+1];
													server_enabled[counter] = server_enabled[counter+1];
													server_protected[counter] = server_protected[counter+1];
													server_sched_enabled[counter] = server_sched_enabled[counter+1];
													server_type[counter] = server_type[counter+1];
													username[counter] = username[counter+1];
													password[counter] = password[counter+1];
													server_address[counter] = server_address[counter+1];
													server_port[counter] = server_port[counter+1];																				
													server_get_outputs[counter] = server_get_outputs[counter+1];
													output1name[counter] = output1name[counter+1];
													output2name[counter] = output2name[counter+1];
													output3name[counter] = output3name[counter+1];
													output4name[counter] = output4name[counter+1];
													server_timed_toggle_enabled[counter] = server_timed_toggle_enabled[counter+1];
													server_timed_toggle_timer[counter] = server_timed_toggle_timer[counter+1];
													server_timed_toggle_prompt[counter] = server_timed_toggle_prompt[counter+1];
												 	server_advanced_config_enabled[counter] = server_advanced_config_enabled[counter+1];
													output1fav[counter] = output1fav[counter+1];
													output2fav[counter] = output2fav[counter+1];
													output3fav[counter] = output3fav[counter+1];
													output4fav[counter] = output4fav[counter+1];
													server_use_https[counter] = server_use_https[counter+1];
													specify_location[counter] = specify_location[counter+1];
													latitude[counter] = latitude[counter+1];
													longitude[counter] = longitude[counter+1];
													timezone[counter] = timezone[counter+1]; }
											blank_server(counter); }

	
	/**
	 * Writes the copy into the first slot after the leading run of defined servers, with " (copy)"
	 * added to the nickname, and shifts nothing. With servers in slots 0 to 2, copying slot 1
	 * fills slot 3. server_defined is copied from the source, so the copy counts as defined only
	 * if the source is.
	 */
	public void copy_server(int number) { int counter = number_of_servers();				
											server_nickname[counter] = server_nickname[number] + " (copy)";
											server_defined[counter] = server_defined[number];
											server_enabled[counter] = server_enabled[number];
											server_protected[counter] = server_protected[number];
											server_sched_enabled[counter] = server_sched_enabled[number];
											server_type[counter] = server_type[number];
											username[counter] = username[number];
											password[counter] = password[number];
											server_address[counter] = server_address[number];
											server_port[counter] = server_port[number];																				
											server_get_outputs[counter] = server_get_outputs[number];
											output1name[counter] = output1name[number];
											output2name[counter] = output2name[number];
											output3name[counter] = output3name[number];
											output4name[counter] = output4name[number];
											server_timed_toggle_enabled[counter] = server_timed_toggle_enabled[number];
											server_timed_toggle_timer[counter] = server_timed_toggle_timer[number];
											server_timed_toggle_prompt[counter] = server_timed_toggle_prompt[number];
										 	server_advanced_config_enabled[counter] = server_advanced_config_enabled[number];
											output1fav[counter] = output1fav[number];
											output2fav[counter] = output2fav[number];
											output3fav[counter] = output3fav[number];
											output4fav[counter] = output4fav[number];
											server_use_https[counter] = server_use_https[number];
											specify_location[counter] = specify_location[number];
											latitude[counter] = latitude[number];
											longitude[counter] = longitude[number];
											timezone[counter] = timezone[number]; }

	/**
	 * Writes the same default file that the no-argument load reads.
	 */
	public void save() { save("PowerIP_config.txt"); }

	/**
	 * Unlike number_of_servers, scans all fifty slots and skips gaps; defined types "1" and "3"
	 * give "1 3".
	 */
	public String listofservers() { int counter = 0;  String list="";
									while ((counter < number_of_supported_servers)) {
										if (server_defined[counter].contains("1")) {	
											list = list + server_type[counter] + " "; }
										counter=counter+1; }
								return(list.trim());	}
	
	/**
	 * Always writes fifteen lines for each of the fifty slots, whether defined or not, in exactly
	 * the order load reads them. Any exception is swallowed and the result is false. In lite mode
	 * enforce_lite changes the in-memory arrays as well as the file.
	 */
	public Boolean save(String filename) {
		FileOutputStream fos;
		Boolean success = false;
		if (running_lite) { enforce_lite(); }
		int counter = 0;
		try { fos = application_context.getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
						for (counter=0; counter < number_of_supported_servers; counter=counter+1) {				
							writeLine(fos,server_nickname[counter]);
							writeLine(fos,server_defined[counter]);		
							// The timer is stripped of both separator characters because it sits
							// inside a packed line, where they would shift the fields
							// multiple_read finds.
							writeLine(fos,multiple_write(server_enabled[counter],server_timed_toggle_enabled[counter],remove_special(server_timed_toggle_timer[counter]),server_timed_toggle_prompt[counter],server_advanced_config_enabled[counter]));
							writeLine(fos,multiple_write(server_protected[counter],output1fav[counter],output2fav[counter],output3fav[counter],output4fav[counter]));
							// The "¬¬¬" marker fills unused fields; multiple_read turns it back
							// into the caller's default.
							writeLine(fos,multiple_write(server_sched_enabled[counter],server_use_https[counter],"¬¬¬","¬¬¬","¬¬¬"));
							writeLine(fos,multiple_write(server_type[counter],specify_location[counter],remove_special(latitude[counter]),remove_special(longitude[counter]),remove_special(timezone[counter])));
							writeLine(fos,username[counter]);
							writeLine(fos,password[counter]);
							// Address and port sit on their own lines but are also stripped of the
							// two separator characters before writing.
							writeLine(fos,remove_special(server_address[counter]));
							writeLine(fos,remove_special(server_port[counter]));
							writeLine(fos,server_get_outputs[counter]);
							writeLine(fos,output1name[counter]);		
							writeLine(fos,output2name[counter]);		
							writeLine(fos,output3name[counter]);		
							writeLine(fos,output4name[counter]); }
						fos.close();
						success = true; }
		catch (Exception e) {}
		return(success); }

	/**
	 * Keeps every character except '¬' and '¦'; "a¦b¬" becomes "ab".
	 */
	String remove_special(String input) {
			String valid_text="";
			char current;
			int length=input.length();
			for (int counter=0; counter<length; counter++) {
				current = input.charAt(counter);
				if ((current!='¬')&&(current!='¦')) {
					valid_text = valid_text + current; } }
			return(valid_text); }

	/**
	 * Dropping control characters first keeps each value on exactly one line. getBytes uses the
	 * platform default charset, the same one load's InputStreamReader decodes with, so the
	 * non-ASCII separators read back unchanged.
	 */
	public void writeLine(FileOutputStream file_output, String text) throws IOException {
		String validated_text = validate_text(text);
		file_output.write((validated_text + "\n").getBytes()); }
	
	/**
	 * Keeps only characters with code 32 or above, dropping tabs, carriage returns and line feeds.
	 */
	String validate_text(String input) {
		String valid_text="";
		char current;
		int length=input.length();
		for (int counter=0; counter<length; counter++) {
			current = input.charAt(counter);
			if (current>=32) {
				valid_text = valid_text + current; } }
		return(valid_text); }

	String Boolean_to_String(boolean value) { String ret; if (value) { ret = "1"; } else { ret="0"; }; return(ret); }

	/**
	 * True whenever the text contains a "1" anywhere, so "10" counts as true; a null value throws.
	 */
	Boolean String_to_Boolean(String value) { Boolean ret; if (value.contains("1")) { ret = true; } else { ret=false; }; return(ret); }

	  /**
	   * Same filter as validate_text; applied to strings taken from preferences.
	   */
	  String stripcrlf(String input) { String output="";
			  int counter = 0;
			  int length=input.length();
			  if (length != 0 )
			       {for (counter=0; counter < length; counter++) {
			          if (input.charAt(counter)>=32) {
			                   output=output+input.charAt(counter); } } }
			  return(output); }
	
	/**
	 * Reads the file, writes it back in the layout save produces, then reads it again, so fields
	 * that fell back to defaults on the first read are stored and then loaded normally.
	 */
	public void repair() { loaded = false;
							load();
							save();
							loaded = false;
							load(); }

	/**
	 * Discards all servers, installs the two preference-based servers, saves them and marks the
	 * config loaded without reading the file again.
	 */
	public void force_reset() { blank();
								set_up_defaults();
								save();
								loaded=true; }

	/**
	 * Allows defaults when the file is missing or unreadable, and clears transiently_modified even
	 * when reading fails.
	 */
	public void load() { load("PowerIP_config.txt",true); transiently_modified = false; }

	/**
	 * Returns true only when all fifty slots were read without an exception. If the file is
	 * missing and ok_to_default is set, defaults are built and saved and first_run is set. If it
	 * is missing and ok_to_default is not set, the arrays are left as they were and loaded stays
	 * false.
	 */
	public Boolean load(String filename, Boolean ok_to_default) { FileInputStream in;
								BufferedReader reader;
								Boolean success = false;
								File file=(application_context.getApplicationContext().getFileStreamPath(filename));
								loaded = false;
								if (file.exists()) {
									blank();
									int counter = 0;		
									 try { in = application_context.getApplicationContext().openFileInput(filename);
											reader = new BufferedReader(new InputStreamReader(in));
											String multi_line;
											 // Each slot consumes fifteen lines in save's order. A
											 // file that ends early makes readLine return null,
											 // and a null packed line makes multiple_read throw,
											 // which sends control to the catch block.
											 for (counter=0; counter < number_of_supported_servers; counter=counter+1) {												
												 server_nickname[counter] = reader.readLine();
												 server_defined[counter] = reader.readLine();
												 // A line with no '¦' still loads: multiple_read
												 // gives the whole line for field 1 and the default
												 // for fields 2 to 5.
												 multi_line = reader.readLine();
												 server_enabled[counter] = multiple_read(multi_line,1,"0");
												 server_timed_toggle_enabled[counter] = multiple_read(multi_line,2,"0");
												 server_timed_toggle_timer[counter] = multiple_read(multi_line,3,"15");
												 server_timed_toggle_prompt[counter] = multiple_read(multi_line,4,"1");
												 server_advanced_config_enabled[counter] = multiple_read(multi_line,5,"0");
												 multi_line = reader.readLine();
												 server_protected[counter] = multiple_read(multi_line,1,"0");
												 output1fav[counter] = multiple_read(multi_line,2,"0");
												 output2fav[counter] = multiple_read(multi_line,3,"0");
												 output3fav[counter] = multiple_read(multi_line,4,"0");
												 output4fav[counter] = multiple_read(multi_line,5,"0");
												 multi_line = reader.readLine();
												 server_sched_enabled[counter] = multiple_read(multi_line,1,"0");
												 server_use_https[counter] = multiple_read(multi_line,2,"0");
												 multi_line = reader.readLine();
												 server_type[counter] = multiple_read(multi_line,1,"0");
												 specify_location[counter] = multiple_read(multi_line,2,"0");
												 latitude[counter] = multiple_read(multi_line,3,"0.0");
												 longitude[counter] = multiple_read(multi_line,4,"0.0");
												 timezone[counter] = multiple_read(multi_line,5,"GMT+00:00");
												 username[counter] = reader.readLine();
												 password[counter] = reader.readLine();
												 server_address[counter] = reader.readLine();
												 server_port[counter] = reader.readLine();
												 server_get_outputs[counter] = reader.readLine();
												 output1name[counter] = reader.readLine();
												 output2name[counter] = reader.readLine();
												 output3name[counter] = reader.readLine();
												 output4name[counter] = reader.readLine(); }
											 reader.close();
											 loaded = true;
											 success = true;
										 }
										 catch (Exception e) {
											 if (!ok_to_default) { load(); }	// a failed import keeps the servers from the file
											 else { blank();
											 // Defaults installed here are kept only in memory;
											 // unlike the missing-file case, nothing is saved.
											 set_up_defaults();
											 loaded = true; } }			 
								} else { if (ok_to_default) {
									blank();
									first_run = true;
						        	set_up_defaults();
						        	save(); 
						        	loaded=true; } };
						    // Runs after every path, so lite limits also apply to imported or
						    // default configurations.
						    if (running_lite) { enforce_lite(); }
						    return(success); }


	/**
	 * Only slots 0 and 1 are written, so callers blank the arrays first to reset the other slots.
	 * The second server reads preference keys with a "2" in them.
	 */
	void set_up_defaults() { // create the first two server entries from the stored preferences
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(application_context);
        // server 1
		server_nickname[0] = "Server 1";
		server_defined[0] = "1";
		server_enabled[0] = Boolean_to_String(getPrefs.getBoolean("Server1enabled", false));
		server_protected[0] = Boolean_to_String(getPrefs.getBoolean("Server1protected", false));
		server_sched_enabled[0] = Boolean_to_String(getPrefs.getBoolean("Server1SchedEnabled", true));
		server_type[0] = getPrefs.getString("ServerType1", "1");
		username[0] = stripcrlf(getPrefs.getString("username",""));
		password[0] = stripcrlf(getPrefs.getString("password",""));
		server_address[0] = stripcrlf(getPrefs.getString("server",""));
		server_port[0] = stripcrlf(getPrefs.getString("port",""));
		server_get_outputs[0] = "0";
		output1name[0] = stripcrlf(getPrefs.getString("output1name","Output 1"));
		output2name[0] = stripcrlf(getPrefs.getString("output2name","Output 2"));
		output3name[0] = stripcrlf(getPrefs.getString("output3name","Output 3"));
		output4name[0] = stripcrlf(getPrefs.getString("output4name","Output 4"));
		server_timed_toggle_enabled[0] = "0";
		server_timed_toggle_timer[0] = "15";
		server_timed_toggle_prompt[0] = "1";
		server_advanced_config_enabled[0] = "0";
		output1fav[0] = "0";
		output2fav[0] = "0";
		output3fav[0] = "0";
		output4fav[0] = "0";
		server_use_https[0] = "0";
		server_use_https[0] = "0";
		specify_location[0] = "0";
		latitude[0] = "0.0";
		longitude[0] = "0.0";
		timezone[0] = "GMT+00:00";
		// server 2
		server_nickname[1] = "Server 2";
		server_defined[1] = "1";
		server_enabled[1] = Boolean_to_String(getPrefs.getBoolean("Server2enabled", false));
		server_protected[1] = Boolean_to_String(getPrefs.getBoolean("Server2protected", false));
		server_sched_enabled[1] = Boolean_to_String(getPrefs.getBoolean("Server2SchedEnabled", true));
		server_type[1] = getPrefs.getString("ServerType2", "1");
		username[1] = stripcrlf(getPrefs.getString("username2",""));
		password[1] = stripcrlf(getPrefs.getString("password2",""));
		server_address[1] = stripcrlf(getPrefs.getString("server2",""));
		server_port[1] = stripcrlf(getPrefs.getString("port2",""));
		server_get_outputs[1] = "0";
		output1name[1] = stripcrlf(getPrefs.getString("output21name","Output 1"));
		output2name[1] = stripcrlf(getPrefs.getString("output22name","Output 2"));
		output3name[1] = stripcrlf(getPrefs.getString("output23name","Output 3"));
		output4name[1] = stripcrlf(getPrefs.getString("output24name","Output 4"));
		server_timed_toggle_enabled[1] = "0";
		server_timed_toggle_timer[1] = "15";
		server_timed_toggle_prompt[1] = "1";
		server_advanced_config_enabled[1] = "0";
		output1fav[1] = "0";
		output2fav[1] = "0";
		output3fav[1] = "0";
		output4fav[1] = "0";
		server_use_https[1] = "0";
		server_use_https[1] = "0";
		specify_location[1] = "0";
		latitude[1] = "0.0";
		longitude[1] = "0.0";
		timezone[1] = "GMT+00:00"; }

	/**
	 * Saves to a temporary private file, then streams it through a DES encrypting
	 * CipherInputStream into the given path. DESKeySpec takes the first eight bytes of the 32-byte
	 * password hash as the key. The result is false if saving or any step after it throws.
	 */
	Boolean export_servers(String filename, String enc_pw) {
		Boolean success = false;
		Boolean saved_ok = save("PowerIP_config.tmp");
		if (saved_ok) {
			try { FileInputStream is = application_context.getApplicationContext().openFileInput("PowerIP_config.tmp");
			     	FileOutputStream os = new FileOutputStream(filename);
			     	DESKeySpec dks = new DESKeySpec(hash(enc_pw));
			        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			        SecretKey desKey = skf.generateSecret(dks);
			        Cipher cipher = Cipher.getInstance("DES");
			        cipher.init(Cipher.ENCRYPT_MODE, desKey);
			        CipherInputStream cis = new CipherInputStream(is, cipher);
			        copy_config_file(cis, os);
			        success = true; }
			catch (Exception e) {} }
		return(success); }

	/**
	 * Decrypts the given file into the temporary private file with the same key derivation, then
	 * loads it without defaults. It replaces the in-memory servers but does not write the main
	 * config file.
	 */
	Boolean import_servers(String filename, String enc_pw) {
		Boolean success = false;
		try { FileInputStream is = new FileInputStream(filename);
		   	FileOutputStream os = application_context.getApplicationContext().openFileOutput("PowerIP_config.tmp",Context.MODE_PRIVATE);
		   	DESKeySpec dks = new DESKeySpec(hash(enc_pw));
		   	SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey desKey = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            CipherOutputStream cos = new CipherOutputStream(os, cipher);
            copy_config_file(is, cos);
            // If decrypting or reading fails, load(filename, false) reloads the main config file,
            // so the existing servers stay in place and the result is false.
            success = load("PowerIP_config.tmp",false); }
		catch (Exception e) {}
		return(success); }

	/**
	 * Copies in 64-byte chunks until end of stream, then flushes and closes both streams. Closing
	 * matters for the cipher streams, because CipherOutputStream writes its final block on close.
	 */
	public static void copy_config_file(InputStream is, OutputStream os) throws IOException {
		byte[] bytes = new byte[64];
		int numBytes;
		while ((numBytes = is.read(bytes)) != -1) {
			os.write(bytes, 0, numBytes); }
		os.flush();
		os.close();
		is.close(); }

	/**
	 * Returns the 32-byte SHA-256 digest of the password's default-charset bytes, so export and
	 * import derive the same key only if the password encodes the same way on both devices.
	 */
	byte[] hash(String input_pw) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(input_pw.getBytes());
		return digest.digest(); }

	/**
	 * Puts '¦' before, between and after five values; ("1","0","15","1","0") gives "¦1¦0¦15¦1¦0¦".
	 * Values must not contain '¦', which is why save runs remove_special on the free-text ones.
	 */
	public static String multiple_write(String first_value, String second_value, String third_value, String fourth_value, String fifth_value) {
		return("¦" + first_value + "¦" + second_value + "¦" + third_value + "¦" + fourth_value + "¦" + fifth_value + "¦"); }

	/**
	 * Returns field param_index, counting from 1, by counting '¦' marks. Copying starts after the
	 * param_index-th mark and stops at the next one, so index 3 of "¦1¦0¦15¦1¦0¦" gives "15". An
	 * empty field returns "" and not the default; param_index must not be more than the number of
	 * fields, or charAt runs past the end and throws.
	 */
	public static String multiple_read(String line, int param_index, String default_value) {
		String param_value;
		if (line.contains("¦")) {
			Boolean copying = false;
			char current;
			int param_num = 0;
			param_value = "";
			// The scan continues until copying has started and the closing mark of that field is
			// reached.
			for (int counter = 0; (!copying)||(line.charAt(counter)!='¦'); counter++) {
				current = line.charAt(counter);
				if (current=='¦') {
					param_num++;
					if (param_num == param_index) { copying = true; } }
				else {
					if (copying) { param_value=param_value+current; } } }
			// Only the exact marker is replaced by the default; any other text, even blank, is
			// returned as it is.
			if (param_value.equals("¬¬¬")) { param_value = default_value; }
			return(param_value); }
		else {
			if (param_index == 1) { return(line); }
			else { return(default_value); } } }

	/**
	 * Clears the eight entries, then goes through the slots in order and, for each enabled server,
	 * adds the outputs 1 to 4 whose favourite flag is set. Favourites beyond the eighth are
	 * counted but not stored. server_defined is not checked here, only server_enabled.
	 */
	public void build_favourites() { 	int counter = 0;
										number_of_favourites = 0;
										for (counter=0; counter<=7; counter++) {
											favourites_names[counter] = "";
											favourites_defined[counter] = false;
											favourites_enablable[counter] = false;
											favourites_enabled[counter] = false;	
											favourites_server[counter] = 0;
											favourites_server_output[counter] = 0;
											favourites_onoff[counter] = false;
											favourites_read[counter] = false; }												
										counter = 0;
										while ((counter < number_of_supported_servers) && (number_of_favourites <= 8)) {
											if ((String_to_Boolean(server_enabled[counter]))) {
											if (String_to_Boolean(output1fav[counter])) { number_of_favourites=number_of_favourites+1;
												if (number_of_favourites<=8) {
													favourites_names[number_of_favourites-1] = output1name[counter]; 
													favourites_server_output[number_of_favourites-1] = 1;
													favourites_defined[number_of_favourites-1] = true; 
													favourites_server[number_of_favourites-1] = counter;
													// An output name starting with '(' marks a protected
													// output, which can be switched only when the
													// server's protected flag is off. Adding a space
													// keeps charAt(0) valid when the name is empty.
													if ((((favourites_names[number_of_favourites-1] + " ").charAt(0))!='(')) { favourites_enablable[number_of_favourites-1]=true; }
														else { favourites_enablable[number_of_favourites-1]=!String_to_Boolean(server_protected[counter]); } } }
											if (String_to_Boolean(output2fav[counter])) { number_of_favourites=number_of_favourites+1;
												if (number_of_favourites<=8) {
													favourites_names[number_of_favourites-1] = output2name[counter]; 
													favourites_server_output[number_of_favourites-1] = 2;
													favourites_defined[number_of_favourites-1] = true; 
													favourites_server[number_of_favourites-1] = counter;
													if ((((favourites_names[number_of_favourites-1] + " ").charAt(0))!='(')) { favourites_enablable[number_of_favourites-1]=true; }
														else { favourites_enablable[number_of_favourites-1]=!String_to_Boolean(server_protected[counter]); } } }
											if (String_to_Boolean(output3fav[counter])) { number_of_favourites=number_of_favourites+1;
												if (number_of_favourites<=8) {
													favourites_names[number_of_favourites-1] = output3name[counter]; 
													favourites_server_output[number_of_favourites-1] = 3;
													favourites_defined[number_of_favourites-1] = true; 
													favourites_server[number_of_favourites-1] = counter;
													if ((((favourites_names[number_of_favourites-1] + " ").charAt(0))!='(')) { favourites_enablable[number_of_favourites-1]=true; }
														else { favourites_enablable[number_of_favourites-1]=!String_to_Boolean(server_protected[counter]); } } }
											if (String_to_Boolean(output4fav[counter])) { number_of_favourites=number_of_favourites+1;
												if (number_of_favourites<=8) {
													favourites_names[number_of_favourites-1] = output4name[counter]; 
													favourites_server_output[number_of_favourites-1] = 4;
													favourites_defined[number_of_favourites-1] = true; 
													favourites_server[number_of_favourites-1] = counter;
													if ((((favourites_names[number_of_favourites-1] + " ").charAt(0))!='(')) { favourites_enablable[number_of_favourites-1]=true; }
														else { favourites_enablable[number_of_favourites-1]=!String_to_Boolean(server_protected[counter]); } } } }
											counter=counter+1; } }
	
	/**
	 * Clears all favourites_enabled flags, and the read flags only when reset_read is true.
	 */
	public void reset_favourites_read(boolean reset_read) { for (int counter = 0; counter <= 7; counter++) {
																		favourites_enabled[counter] = false;
																		if (reset_read) { favourites_read[counter] = false; } } }

	/**
	 * Clears protection, scheduling, timed toggle, advanced, favourite and location settings on
	 * every slot. Nicknames, connection details and output names of slots 0 and 1 are kept.
	 */
	public void enforce_lite() {
		for (int counter=0; counter < number_of_supported_servers; counter=counter+1) {
			server_protected[counter] = "0";
			server_sched_enabled[counter] = "0";
			server_timed_toggle_enabled[counter] = "0";
			server_timed_toggle_timer[counter] = "15";
			server_timed_toggle_prompt[counter] = "1";
			server_advanced_config_enabled[counter] = "0";
			output1fav[counter] = "0";
			output2fav[counter] = "0";
			output3fav[counter] = "0";
			output4fav[counter] = "0";
			specify_location[counter] = "0";
			latitude[counter] =  "0.0";
			longitude[counter] =  "0.0";
			timezone[counter] =  "GMT+00:00";
			// ensure no more than 2 servers are configured
			if (counter >= 2) { blank_server(counter); } } }

	/**
	 * Returns "1" only when the chosen output's name starts with '(' and the server's protected
	 * flag is exactly "1" (equals here, not the contains test used elsewhere). A switchport
	 * outside 1 to 4 leaves the name empty and gives "0".
	 */
	String output_protected(int server_number, int switchport) {
		String result;
		String relevant_name = "";
		if (switchport==1) { relevant_name = output1name[server_number]; }
		if (switchport==2) { relevant_name = output2name[server_number]; }
		if (switchport==3) { relevant_name = output3name[server_number]; }
		if (switchport==4) { relevant_name = output4name[server_number]; }
		if ((((relevant_name + " ").charAt(0))=='(')&&(server_protected[server_number].equals("1"))) {
			result = "1"; }
		else {
			result = "0"; }
		return(result); }
	
	}
