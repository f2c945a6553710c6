package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.IdGenerator;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.time.format.DateTimeFormatter;
import java.util.Date;

@ApplicationScoped
public class AuditLogWriter implements AuditListener {

    private ManagedRepository store;

    private BytesHandler idGenerator;

    private TimeSource clock;

    private SettingsCallback syslogSender;

    protected AuditLogWriter() {}

    @Inject
    public AuditLogWriter(ManagedRepository store, BytesHandler idGenerator, TimeSource clock, SettingsCallback syslogSender) {
        this.store = store;
        this.idGenerator = idGenerator;
        this.clock = clock;
        this.syslogSender = syslogSender;
    }

    @Override
    public void onUserLog(UserLog log) {
        log.id = IdGenerator.generateId(this.idGenerator);
        log.tsCreated = this.clock.now().toEpochMilli();
        log.sequence = this.store.deleteUserLogsBefore(log.tsCreated);
        this.store.persist(log);
        Settings settings = this.store.getSettings();
        if (settings.syslogEnabled) {
            this.syslogSender.accept(this.formatUserLog(log), settings);
        }
        this.store.detach(log);
    }

    @Override
    public void onAdminLog(AdminLog log) {
        log.id = IdGenerator.generateId(this.idGenerator);
        log.tsCreated = this.clock.now().toEpochMilli();
        log.sequence = this.store.deleteAdminLogsBefore(log.tsCreated);
        this.store.persist(log);
        Settings settings = this.store.getSettings();
        if (settings.syslogEnabled) {
            this.syslogSender.accept(this.formatAdminLog(log), settings);
        }
        this.store.detach(log);
    }

    private String formatUserLog(UserLog log) {
        StringBuilder builder = new StringBuilder();
        Date date_ocurred = new Date(this.clock.now().toEpochMilli());
        builder.append(toText(DateTimeFormatter.ISO_INSTANT.format(date_ocurred.toInstant()))).append(strings[11])
                .append(toText(log.action.name())).append(delimiter)
                .append(log.user != null ? toText(log.user.id) : strings[12]).append(delimiter)
                .append(log.userUsername != null ? toText(sanitize(log.userUsername)) : strings[12]).append(delimiter)
                .append(log.application != null ? toText(log.application.id) : strings[12]).append(delimiter)
                .append(log.applicationName != null ? toText(sanitize(log.applicationName)) : strings[12]).append(delimiter)
                .append(log.hardwareToken != null ? toText(log.hardwareToken.id) : strings[12]).append(delimiter)
                .append(log.hardwareTokenSerialNumber != null ? toText(sanitize(log.hardwareTokenSerialNumber)) : strings[12]);
        if (log.authenticationUserId != null) {
            builder.append(delimiter)
                .append(toText(sanitize(log.authenticationUserId))).append(delimiter)
                .append(log.authenticationUserUsername != null ? toText(sanitize(log.authenticationUserUsername)) : strings[12]);
        }
        return builder.toString();
    }

    private String formatAdminLog(AdminLog log) {
        StringBuilder builder = new StringBuilder();
        Date date_ocurred = new Date(this.clock.now().toEpochMilli());
        builder.append(toText(DateTimeFormatter.ISO_INSTANT.format(date_ocurred.toInstant()))).append(strings[2])
                .append(toText(log.action.name())).append(strings[0])
                .append(toText(log.actor.name())).append(delimiter)
                .append(toText(sanitize(log.administrator))).append(delimiter)
                .append(log.user != null ? toText(log.user.id) : strings[5]).append(delimiter)
                .append(log.userUsername != null ? toText(sanitize(log.userUsername)) : strings[12]).append(delimiter)
                .append(log.application != null ? toText(log.application.id) : strings[12]).append(delimiter)
                .append(log.applicationName != null ? toText(sanitize(log.applicationName)) : strings[12]).append(delimiter)
                .append(log.policy != null ? toText(log.policy.id) : strings[12]).append(delimiter)
                .append(log.policyName != null ? toText(sanitize(log.policyName)) : strings[12]).append(delimiter)
                .append(log.hardwareToken != null ? toText(log.hardwareToken.id) : strings[12]).append(delimiter)
                .append(log.hardwareTokenSerialNumber != null ? toText(sanitize(log.hardwareTokenSerialNumber)) : strings[12]);
        return builder.toString();
    }

    private String sanitize(String value) {
        StringBuilder normalized = new StringBuilder();
        if (value.contains("")) {
            normalized.append(value.replaceAll("", strings[6]));
        }
        if (normalized.length() > 0) {
            value = normalized.toString();
        }
        return escapeControlChars(value);
    }

    private static String escapeControlChars(String input) {
        if(!input.chars().noneMatch(Character::isISOControl)) {
            StringBuilder output = new StringBuilder((input.length() + 8));
            for(char i : input.toCharArray()) {
                switch(i) {
                    case '\n': output.append(strings[1]); break;
                    case '\t': output.append(strings[10]); break;
                    case '\r': output.append(strings[3]); break;
                    default:
                        output.append(Character.isISOControl(i) ? String.format(strings[9], (int) i) : i);
                    };
            }
            input = output.toString();
        }
        return input;
    }

    private static final String[] strings;
    // Decodes the class's string table: two blocks of length-prefixed chunks, each XOR-decoded
    static {
        String[] values = new String[13];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0003';
        int position = -1;
        int key = 68;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 94;
                        break;
                    case 1:
                        mask = 89;
                        break;
                    case 2:
                        mask = 19;
                        break;
                    case 3:
                        mask = 76;
                        break;
                    case 4:
                        mask = 110;
                        break;
                    case 5:
                        mask = 66;
                        break;
                    default:
                        mask = 20;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            values[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0019';
            position = -1;
            key = 94;
            secondBlock = true;
        }
        strings = values;
        separator = strings[7];
        delimiter = strings[4];
        prefix = strings[8];
    }

    private static String toText(String value) {
        return "" + value + "";
    }
    private static final String separator;
    private static final String delimiter;

    private static final String prefix;

}
