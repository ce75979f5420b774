/*
 * Renders help text for one command: either a column-aligned parameter table with a usage example,
 * built from the command's schema, or a listing of its visible subcommands with their syntax.
 * getLongestStrings makes one pass over the schema to find column widths, then getHelp pads the
 * header and each row to those widths. Type labels come from a shared static map keyed by the
 * exact parameter class. HelpCommand chooses which of the two outputs to ask for.
 */
package com.jalretia.zxcli.help;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.datatypes.ZxAccountId;
import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.datatypes.ZxDomain;
import com.jalretia.datatypes.ZxEmail;
import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.datatypes.ZxPath;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Builds default help text
 */
public class ZxDefaultHelpGenerator implements ZxHelpGenerator {
   private final ZxCommand mCommand;
   /**
    * Maps value classes to the labels shown in the TYPE column; array classes get a "[,..]"
    * suffix, and Short shares the "Integer" label. Lookup is by exact class, so any class not
    * listed, subclasses included, shows as "Unknown".
    */
   private static final HashMap<Class, String> mTypeNames;

   static {
      mTypeNames = new HashMap<>();
      mTypeNames.put(String.class, "String");
      mTypeNames.put(Long.class, "Long");
      mTypeNames.put(UUID.class, "Uiid");
      mTypeNames.put(Boolean.class, "Boolean");
      mTypeNames.put(Date.class, "Date");
      mTypeNames.put(Short.class, "Integer");
      mTypeNames.put(Integer.class, "Integer");
      mTypeNames.put(ZxEmail.class, "Email Address");
      mTypeNames.put(ZxAccount.class, "Account Name/ID");
      mTypeNames.put(ZxAccountId.class, "Account ID");
      mTypeNames.put(ZxAccountName.class, "Account Name");
      mTypeNames.put(ZxMultipleChoice.class, "Multiple choice");
      mTypeNames.put(ZxDomain.class, "Domain Name");
      mTypeNames.put(ZxPath.class, "Path");
      
      mTypeNames.put(String[].class, "String[,..]");
      mTypeNames.put(Long[].class, "Long[,..]");
      mTypeNames.put(UUID[].class, "Uiid[,..]");
      mTypeNames.put(Boolean[].class, "Boolean[,..]");
      mTypeNames.put(Date[].class, "Date[,..]");
      mTypeNames.put(Short[].class, "Integer[,..]");
      mTypeNames.put(Integer[].class, "Integer[,..]");
      mTypeNames.put(ZxEmail[].class, "Email Address[,..]");
      mTypeNames.put(ZxAccount[].class, "Account Name/ID[,..]");
      mTypeNames.put(ZxAccountId[].class, "Account ID[,..]");
      mTypeNames.put(ZxAccountName[].class, "Account Name[,..]");
      mTypeNames.put(ZxMultipleChoice[].class, "Multiple choice[,..]");
      mTypeNames.put(ZxDomain[].class, "Domain Name[,..]");
      mTypeNames.put(ZxPath[].class, "Path[,..]");
   }

   public ZxDefaultHelpGenerator (ZxCommand command) {
      mCommand = command;
   }
   
   

   /**
    * Returns help text of the command's parameters
    * @return Help text
    */
   @Override
   public String getHelp () {
      ZxCLIParameter[] schemas = mCommand.getSchema();
      // A command with no parameters skips the table and prints only its usage example, even when
      // that example is empty.
      if (schemas.length == 0) {
         return("\n" + "Usage example:\n\n" + mCommand.getUsageExample());
      }
      
      String help = "\nPARAMETER LIST\n\n";
      int[] maxLengths = getLongestStrings(schemas);
      int maxName = maxLengths[0];
      int maxType = maxLengths[1];
      int maxExpValues = maxLengths[2];
      int maxDefault = maxLengths[3];
      
      String COL_NAME = "NAME";
      String COL_TYPE = "TYPE";
      String COL_EXAMPLE = "EXPECTED VALUES";
      String COL_DEFAULT = "DEFAULT";
      
      help += COL_NAME;
      // This padding matches the row width of the name column: a row holds the name, the
      // three-character (M)/(O) tag and maxName - length + 4 spaces, so maxName + 7 characters.
      // With maxName 7 ("account"), the header is "NAME" plus 10 spaces and the row is
      // "account(M)" plus 4 spaces, both 14 wide.
      for (int reps = Math.max(maxName + 3, 1); reps > 0; reps--) {
         help += " ";
      }
      
      help += COL_TYPE;
      for (int reps = Math.max(maxType, 1); reps > 0; reps--) {
         help += " ";
      }
      
      // Headers for not empty columns
      if (maxExpValues > 0) {
         help += COL_EXAMPLE;
         for (int reps = Math.max(maxExpValues - COL_EXAMPLE.length(), 0) + 4; reps > 0; reps--) {
            help += " ";
         }
      }
      
      if (maxDefault > 0) {
         help += COL_DEFAULT;
      }
      
      help += "\n";
      
      for (ZxCLIParameter parameter : schemas) {
         boolean mandatory = parameter.isMandatory();
         String example = parameter.getExample();
         String paramName = parameter.getName();
         String paramType = getParamType(parameter.getType());
         
         help += paramName + (mandatory ? "(M)" : "(O)");
         
         for (int reps = maxName - paramName.length() + 4; reps > 0; reps--) {
            help += " ";
         }
         
         help += paramType;
         
         for (int reps = maxType - paramType.length() + 4; reps > 0; reps--) {
            help += " ";
         }
         
         if (maxExpValues > 0) {
            help += example;
            for (int reps = Math.max(maxExpValues, COL_EXAMPLE.length()) - example.length() + 4; reps > 0; reps--) {
               help += " ";
            }
         }
         
         // Default is the last column, so it needs no trailing padding.
         if (maxDefault > 0) {
            help += parameter.getDefaultValue();
         }
         
         help += "\n";
      }
      
      help += "\n(M) == mandatory parameter, (O) == optional parameter\n";
      
      String usageExample = mCommand.getUsageExample();
      // Unlike the no-parameter case, an empty usage example is left out here.
      if (!usageExample.isEmpty()) {
         help = help + "\n" + "Usage example:\n\n" + usageExample;
      }
      
      return help;
   }

   /**
    * Returns help text for the command's subcommands
    *
    * @return Help text
    */
   @Override
   public String getSubCommandsHelp () {
      String out = "\n";
      out += mCommand.getDescription() + "\n";
      // A command with no children prints its own syntax under its description in place of the
      // blank separator line.
      if (! mCommand.getSubCommands().isEmpty()) {
         out += "\n";
      } else {
         out += new ZxSyntaxGenerator(mCommand).getSyntax() + "\n";
      }
      for (ZxCommand command : mCommand.getSubCommands()) {
         // Hidden subcommands are left out of the listing.
         if (command.isHidden()) {
            continue;
         }
         // Names are padded to 24 characters so the descriptions line up, e.g. "help" gets 20
         // spaces; longer names get no padding and push their description right. The syntax line
         // below is indented 2 + 24 + 3 = 29 spaces, so it starts under the description.
         int tab = 24 - command.getCommandName().length();
         out += "  " + command.getCommandName();
         for (; tab > 0; tab--) {
            out += " ";
         }
         out += " - " + command.getDescription() + "\n";
         tab = 24;
         out += "  ";
         for (; tab > 0; tab--) {
            out += " ";
         }
         out += "   " + new ZxSyntaxGenerator(command).getSyntax() + "\n";
         out += "\n";
      }
      return (out);
   }
   
   /**
    * Same map lookup the table uses, with "Unknown" for classes that are not mapped.
    */
   private String getParamType(Class c) {
      String type = mTypeNames.get(c);
      if (type == null) {
         return "Unknown";
      }
      return type;
   }
   
   
   /**
    * Returns the lengths of the longest name, type label, example and default, in that order,
    * skipping null values. An unmapped type adds nothing to the type width.
    */
   private int[] getLongestStrings(ZxCLIParameter[] schemas) {
      int[] maxLengths = new int[4];
      
      int maxName = 0;
      int maxType = 0;
      int maxExpValues = 0;
      int maxDefault = 0;
      
      for (ZxCLIParameter parameter : schemas) {
         String example = parameter.getExample();
         String paramName = parameter.getName();
         String paramType = mTypeNames.get(parameter.getType());
         String defaultValue = parameter.getDefaultValue();
         
         if (example != null && example.length() > maxExpValues) {
            maxExpValues = example.length();
         }
         
         if (paramName != null && paramName.length() > maxName) {
            maxName = paramName.length();
         }
         
         if (paramType != null && paramType.length() > maxType) {
            maxType = paramType.length();
         }
         
         if (defaultValue != null && defaultValue.length() > maxDefault) {
            maxDefault = defaultValue.length();
         }
      }
      maxLengths[0] = maxName;
      maxLengths[1] = maxType;
      maxLengths[2] = maxExpValues;
      maxLengths[3] = maxDefault;
      
      return maxLengths;
   }
}
