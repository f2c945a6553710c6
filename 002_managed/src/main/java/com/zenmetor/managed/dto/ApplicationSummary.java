/*
 * Builds a short application summary for JSON from an application entity. It copies id and name
 * and takes the display name, icon path and documentation link from the application's type. The
 * icon path joins a static base directory, produced once by decode, with the type's icon resource
 * name.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.Application;

import java.nio.file.Path;
import java.util.List;

public class ApplicationSummary implements Form {

    public String id;
    public String name;
    public String typeDisplayName;
    public String typeIconUrl;
    public String typeDocumentationUrl;
    public ApplicationPolicyDto applicationPolicy;
    /**
     * fromApplicationEntity leaves applicationPolicy and userGroupPolicies null.
     */
    public List<UserGroupPolicyConfig> userGroupPolicies;

    /**
     * Computed once when the class loads, before fromApplicationEntity can run.
     */
    private final static String iconBaseDir = decode("");

    // XORs each character with 40 and a key that cycles over seven values
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            final int key;
            // The key repeats every seven characters, so for example index 9 takes the case 2
            // value.
            switch (index % 7) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 10;
                    break;
                case 4:
                    key = 89;
                    break;
                case 5:
                    key = 9;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (40 ^ key));
            index++;
        } while (index < chars.length);
        // intern returns the shared pooled instance of the decoded text.
        return new String(chars).intern();
    }

    public static ApplicationSummary fromApplicationEntity(final Application application) {
        final ApplicationSummary dto = new ApplicationSummary();
        dto.id = application.id;
        dto.name = application.name;
        dto.typeDisplayName = application.type.displayName;
        // Path.of joins the two parts with the platform's file separator, and toString turns the
        // result back into text.
        dto.typeIconUrl = Path.of(iconBaseDir, application.type.iconResourceName).toString();
        dto.typeDocumentationUrl = application.type.documentationUrl;
        return dto;
    }
}
