/*
 * Command-line entry point that turns the arguments into one action, runs it and exits with the
 * status it returns. xmain first loads the raw configuration and then scans the arguments. Each
 * argument must match an entry in the actions table, and the entry's index becomes the action
 * code; --set-mode and --zimlet-version also consume the following argument. If several actions
 * are given, the last one decides what runs. The chosen action prints version details, stores the
 * license mode in the configuration, or prints the required ZAL version from the running jar's
 * manifest.
 */
package com.jalretia;

import com.jalretia.lib.RawConfig;
import com.jalretia.utils.JarUtils;

import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

class ZxSuite
{
   public static void main(String[] args) throws Exception
   {
      // xmain returns the status instead of exiting, so it can be called without ending the JVM;
      // only main calls System.exit.
      int code = xmain(args);
      System.exit(code);
   }

   public static int xmain(String[] args) throws Exception
   {
      String action = null;
      String mode = null;
      Integer actionCode = null;
      String zimletPath = null;
      RawConfig rawConfig = RawConfig.readConfig();

      // Each option's position in this array is its action code, and both switches below depend on
      // it, so reordering the array changes which branch runs.
      final String[] actions = {
         "--version",
         "--get-license-info",
         "--set-mode",
         "--zimlet-version",
         "--zal"
      };

      for(int n = 0; n < args.length; n++)
      {
         int m = 0;
         // The linear search leaves m equal to actions.length when nothing matches; for example,
         // "--help" gives m == 5 and an error.
         while(m < actions.length && !args[n].equals(actions[m])) {
            m++;
         }
         if(m == actions.length)
         {
            System.err.println("invalid action '" + args[n] + "'");
            return 1;
         }
         switch(m)
         {
            case 0:
            case 1:
               action = args[n];
               actionCode = m;
               break;
            case 2:
               action = args[n];
               actionCode = m;
               // The parameter must follow the option; for args {"--set-mode"}, n + 1 is 1, which
               // equals args.length, so the action is refused.
               if(n + 1 == args.length)
               {
                  System.err.println("action '" + action + "' needs a parameter");
                  return 1;
               }
               // Advancing n skips the parameter, so the outer loop does not test it as an action.
               n++;
               mode = args[n];
               // Only the values "jalretia" and "zxmig" are accepted.
               if(!mode.equals("jalretia") && !mode.equals("zxmig"))
               {
                  System.err.println("invalid mode '" + mode + "'");
                  return 1;
               }
               break;

            case 3:
               action = args[n];
               actionCode = m;
               if(n + 1 == args.length)
               {
                  System.err.println("action '" + action + "' needs a parameter");
                  return 1;
               }
               n++;
               zimletPath = args[n];
               break;

            case 4:
               action = args[n];
               actionCode = m;
               break;
            default:
         }
      }
      // Empty args leave actionCode null, which is reported as a missing action.
      if(actionCode == null)
      {
         System.err.println("action missing");
         return 1;
      }

      switch(actionCode)
      {
         case 0: /* --version */
         {
            String licenseMode = (String) rawConfig.getConfigMap().get("license-mode");
            // A missing or empty license-mode is shown as "jalretia".
            if(licenseMode == null || licenseMode.isEmpty())
               licenseMode = "jalretia";

            String version = ZEBuildInfo.JalretiaVersion;
            System.out.println(licenseMode + " version " + version + ", commit " + ZEBuildInfo.COMMIT);
            return 0;
         }

         case 1: /* --get-license-info */
            System.err.println("nothing yet");
            return 1;

         case 2: /* --set-mode */
         {
            String licenseMode = (String) rawConfig.getConfigMap().get("license-mode");
            // The config is written only when the stored mode differs from the requested one, so
            // repeating the same mode does not rewrite it.
            if(licenseMode == null || !licenseMode.equals(mode))
            {
               rawConfig.getConfigMap().put("license-mode", mode);
               rawConfig.write();
            }
            return 0;
         }

         case 3: /* --zimlet-version */
            System.err.println("--zimlet-version no longer supported");
            return 1;

         case 4: /* --zal */
         {
            // The ZAL-Required-Version attribute comes from the manifest of the jar this code runs
            // from; if the attribute is absent, "null" is printed.
            Manifest manifest = JarUtils.getManifest(new ZipFile(JarUtils.getCurrentJar()));
            Attributes attrs = manifest.getMainAttributes();
            String requiredVersion = attrs.getValue("ZAL-Required-Version");
            System.out.println(requiredVersion);
            return 0;
         }

         default:
            return 1;
      }
   }
}
