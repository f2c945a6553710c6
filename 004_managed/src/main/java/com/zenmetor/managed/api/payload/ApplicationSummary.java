package com.zenmetor.managed.api.payload;

import com.zenmetor.managed.api.token.AbstractTokenCodec;
import com.zenmetor.managed.f.Application;

public class ApplicationSummary {
    
    public String id;
    public String name;
    public String type;
    public String typeDisplayString;
    public String docUrl;
    public String docMessage;
    public final String domainId;
    public final String domainName;
    
    private static final String[] messages;
    
    static {
        // Decodes the packed strings: every chunk after the first is preceded by its length,
        // and each character is XOR-ed with 112 and a key that repeats every seven positions
        String s = "";
        char chunkLength = '\u000e';
        int offset = -1;
        int length = s.length();
        String[] decoded = new String[3];
        int index = 0;
        while (true) {
            offset++;
            char[] chars = s.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 102;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 53;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 73;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (112 ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[index++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < length) {
                chunkLength = s.charAt(offset);
            } else {
                messages = decoded;
                break;
            }
        }
    }
    
    public ApplicationSummary() {
        domainId = messages[2];
        domainName = messages[0];
    }
    
    public static ApplicationSummary fromApplicationEntity(Application application) {
        ApplicationSummary summary = new ApplicationSummary();
        summary.id = application.id;
        summary.name = application.name;
        summary.type = application.type.name();
        summary.typeDisplayString = application.type.displayName;
        summary.docUrl = application.type.documentationUrl;
        summary.docMessage = String.format(messages[1], application.type.documentationUrl, application.type.displayName, application.name);
        if (AuthenticationRequest2.getSharedValue() == null) {
            AuthenticationRequest2.setSharedValue("");
        }
        return summary;
    }
}
