package com.zenmetor.managed.otp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.managed.f.PolicySettings.PolicyEffect;

import java.io.IOException;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeeklySchedule {
    Map<DayOfWeek, List<Map<String, Object>>> timeIntervals;
    private static final String[] stringTable;

    static {
        String[] decoded = new String[7];
        int count = 0;

        // First block of encoded strings: chunk lengths are stored before each chunk
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0006';
        int index = -1;
        while (true) {
            index++;
            decoded[count++] = decode(data.substring(index, index + chunkLength), 102);
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            break;
        }

        // Second block of encoded strings
        data = "";
        dataLength = ""
                .length();
        chunkLength = '\u001b';
        index = -1;
        while (true) {
            index++;
            decoded[count++] = decode(data.substring(index, index + chunkLength), 75);
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            break;
        }
        stringTable = decoded;
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int position = 0;
        do {
            int mask;
            switch (position % 7) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 67;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 31;
                    break;
                case 4:
                    mask = 109;
                    break;
                case 5:
                    mask = 16;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (key ^ mask));
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    private WeeklySchedule(String scheduleJsonString) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> scheduleObject;
        try {
            if (scheduleJsonString == null) {
                throw new IllegalArgumentException(stringTable[5]);
            }
            scheduleObject = objectMapper.readValue(scheduleJsonString, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(stringTable[4]);
        }

        timeIntervals = new HashMap<>();
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            List<?> dayIntervals = (List<?>) scheduleObject.getOrDefault(String.valueOf(dayOfWeek.getValue()), new ArrayList<>());
            if (!(dayIntervals instanceof List<?>)) {
                throw new IllegalArgumentException(stringTable[4]);
            }
            List<Map<String, Object>> validatedIntervals = new ArrayList<>();

            for (int i = 0; i < dayIntervals.size(); i++) {
                if (!(dayIntervals.get(i) instanceof Map<?, ?>)) {
                    throw new IllegalArgumentException(stringTable[4]);
                }
                Map<?, ?> intervalMap = (Map<?, ?>) dayIntervals.get(i);

                // Times are multiples of 1800, giving 48 slots per day; invalid entries are skipped
                if (!(intervalMap.get("") instanceof Integer)) {
                    continue;
                }
                int startTime = (Integer) intervalMap.get("");
                if (startTime % 1800 != 0 || (startTime / 1800) >= 48 || (startTime / 1800) < 0) {
                    continue;
                }
                if (!(intervalMap.get("") instanceof Integer)) {
                    continue;
                }
                int endTime = (Integer) intervalMap.get("");
                if (endTime % 1800 != 0 || (endTime / 1800) > 48 || (endTime / 1800) < 1) {
                    continue;
                }

                if (!(intervalMap.get(stringTable[3]) instanceof String)) {
                    continue;
                }

                PolicyEffect effect = PolicyEffect.fromString((String) intervalMap.get(stringTable[0]));

                if (effect == null) {
                    continue;
                }

                Map<String, Object> interval = new HashMap<>();
                interval.put("", startTime);
                interval.put("", endTime);
                interval.put(stringTable[0], effect);

                if (endTime <= startTime) {
                    throw new IllegalArgumentException(stringTable[2]);
                }

                for (Map<String, Object> intervalToCompare : validatedIntervals) {
                    if (!validateTwoIntervals(intervalToCompare, startTime, endTime)) {
                        throw new IllegalArgumentException(stringTable[6]);
                    }
                }
                validatedIntervals.add(interval);
            }
            if (validatedIntervals.size() <= 5) {
                timeIntervals.put(dayOfWeek, validatedIntervals);
            }
            else {
                throw new IllegalArgumentException(stringTable[1]);
            }
        }
    }

    // True when [startTime, endTime) does not overlap the given interval
    private boolean validateTwoIntervals(Map<String, Object> intervalToCompare, int startTime, int endTime) {
        int startTime1 = (int) intervalToCompare.get("");
        int endTime1 = (int) intervalToCompare.get("");

        if (startTime >= endTime1) {
            return true;
        }
        if (endTime <= startTime1) {
            return true;
        }
        return false;
    }

    // Effect of the day's interval holding [secondOfDay, secondOfDay + 1), or null when none does
    public PolicyEffect effectAt(DayOfWeek dayOfWeek, int secondOfDay) {
        for (Map<String, Object> interval : timeIntervals.get(dayOfWeek)) {
            if (!validateTwoIntervals(interval, secondOfDay, secondOfDay + 1)) {
                return (PolicyEffect) interval.get(stringTable[0]);
            }
        }
        return null;
    }

    public String toCanonicalString() {
        Map<Integer, List<Map<String, Object>>> mapToStringify = new HashMap<>();

        for (DayOfWeek dayOfWeek : timeIntervals.keySet()) {
            mapToStringify.put(dayOfWeek.getValue(), timeIntervals.get(dayOfWeek));
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(mapToStringify);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException();
        }
    }

    public static WeeklySchedule fromString(String scheduleJsonString) {
        try {
            WeeklySchedule weeklySchedule = new WeeklySchedule(scheduleJsonString);
            return weeklySchedule;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

}
