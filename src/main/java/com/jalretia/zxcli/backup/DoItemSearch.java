/*
 * Declares the doItemSearch backup subcommand, which searches an account's backed-up items. Its
 * response is handled by the formatter supplied at construction. Only the account entry is flagged
 * true. The other eight entries are flagged false, and four of them carry defaults.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

import java.util.Date;

public class DoItemSearch extends ZxBackupCommand {

  /**
   * Unlike every other command in these files, this constructor passes a response formatter on to
   * the superclass.
   */
  public DoItemSearch(final ZxCommand parent, final ZxFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Traced for a call giving only an account: the defaults fill in type message, search_filter
    // deleted, raw_metadata false and an empty backup_path. id, search_string, before and after
    // get no value from the schema.
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("account", "account", true, ZxAccount.class),
      new ZxCLIParameter("backup_path", "backupPath", false, String.class).setDefaultValue(""),
      new ZxCLIParameter("id", "itemId", false, String.class),
      new ZxCLIParameter("search_string", "searchString", false, String.class)
          .setExample("\"Case sensitive string\""),
      new ZxCLIParameter("type", "itemType", false, ZxMultipleChoice.class)
          .setExample("message|contact|folder|all")
          .setDefaultValue("message"),
      new ZxCLIParameter("before", "before", false, Date.class),
      new ZxCLIParameter("after", "after", false, Date.class),
      new ZxCLIParameter("raw_metadata", "verbose", false, Boolean.class).setDefaultValue("false"),
      new ZxCLIParameter("search_filter", "searchFilter", false, ZxMultipleChoice.class)
          .setExample("all|deleted|not_deleted")
          .setDefaultValue("deleted"),
    };
    return schema;
  }

  @Override
  public String getUsageExample() {
    // The example writes verbose, which is the request key of raw_metadata, not its CLI name. It
    // also spells out type message, although message is already the default.
    final String example =
        "zxsuite backup doitemsearch john@example.com type message verbose true\n"
            + "Shows all of John's messages, displays metadata of each message as well";

    return example;
  }

  @Override
  public String getDescription() {
    return "Search for an item";
  }

  @Override
  public String getCommandName() {
    return "doItemSearch";
  }
}
