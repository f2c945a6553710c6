package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.HardwareToken;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.f.SoftwareToken;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Objects;

public class TokenValidator {

    private TimeSource timeService;
    private ManagedRepository databaseService;

    // A margin for Time-based OTP (TOTP)
    private static final int DEFAULT_TIME_STEP_MARGIN = 3;
    private static final int MAX_DRIFT_CREEP = 20;

    // HOTP defaults
    private static final int DEFAULT_HOTP_LOOK_AHEAD_WINDOW = 10;
    private static final int DEFAULT_HOTP_RESYNC_WINDOW = 1000;

    private int getTokenDriftTolerance() {

        // Tunable parameters used to handle clock drift
        Settings settings = this.databaseService.getSettings();
        if (settings == null || settings.tokenDriftTolerance == null) {
            return DEFAULT_TIME_STEP_MARGIN;
        }

        return settings.tokenDriftTolerance;
    }

    private int getHotpLookAheadWindow() {
        Settings settings = this.databaseService.getSettings();
        if (settings == null || settings.hotpLookAheadWindow == null) {
            return DEFAULT_HOTP_LOOK_AHEAD_WINDOW;
        }

        return settings.hotpLookAheadWindow;
    }

    private int getHotpResyncWindow() {
        Settings settings = this.databaseService.getSettings();
        if (settings == null || settings.hotpResyncWindow == null) {
            return DEFAULT_HOTP_RESYNC_WINDOW;
        }

        return settings.hotpResyncWindow;
    }

    private TokenValidator() {}

    public static TokenValidator with(TimeSource timeService, ManagedRepository databaseService) {
        TokenValidator validator = new TokenValidator();
        validator.timeService = timeService;
        validator.databaseService = databaseService;
        return validator;
    }

    public boolean isOTPValid(HardwareToken token, String otp) {

        // Fail if already out of sync
        Objects.requireNonNull(token);
        if (token.syncState == HardwareToken.SyncState.OUT_OF_SYNC) {
            return false;
        }

        if (token.type.movingFactor == HardwareToken.Type.MovingFactor.COUNTER) {
            // Validate the OTP according to HOTP method
            Long newCounter = findHotpCounter(
                token.seed, token.type.digitCount, otp, token.counter, getHotpLookAheadWindow());

            if (newCounter == null) {
                return false;
            }
            return checkAndUpdateHardwareTokenCounter(token, newCounter);
        }
        else {
            // Validate the OTP according to the Time Based OTP method
            int timeStepMargin = getTokenDriftTolerance();
    		ClockWindow window = new ClockWindow();

            if (!isOTPValid(
                token.seed,
    		    token.type.digitCount,
    		    token.timeStep.valueInSeconds,
                token.lastLoginTimeInSeconds,
                token.lastClockDriftInSeconds,
                otp,
                window,
                timeStepMargin))
    		{
            	return false;
        	}

            // Update the lastLoginTimeInSeconds in the token
            return checkAndUpdateHardwareTokenTimes(
                token, window, token.timeStep.valueInSeconds, timeStepMargin);
        }
    }

    /**
     * Searches the counters from the token's current counter up to the look-ahead
     * window for one that produces the given OTP.
     *
     * @return the matching counter, or null if none matches
     */
    private Long findHotpCounter(
        String seed,
        int digitCount,
        String otp,
        long counter,
        int hotpLookAheadWindow)
    {

        try {
            if (otp == null || otp.length() != digitCount) {
                return null;
            }

            for (long c = counter; c <= counter + hotpLookAheadWindow; c++) {
                String hexCounter = longToHexCounter(c);
                String testOTP = Totp.generateTOTP(seed, hexCounter, digitCount);
                if (testOTP.equals(otp)) {
                    return c;
                }
            }
        }
        catch (NoSuchProviderException | NoSuchAlgorithmException |
            InvalidKeyException e) {

            throw new RuntimeException(errorMessages[3], e);
        }
        return null;
    }

    private boolean checkAndUpdateHardwareTokenCounter(HardwareToken token, long newCounter) {

        token.counter = newCounter + 1;
        token.syncState = HardwareToken.SyncState.IN_SYNC;
        this.databaseService.persist(token);
        return true;
    }

    /**
     * Synchronize a hardware token that uses the HOTP method.
     *
     * The user supplies three consecutive passwords; the first one identifies the
     * counter within the resync window and the next two must follow it. On success
     * the token's counter is moved past the third password and the token is marked
     * as in sync.
     */
    public VerificationResult synchronizeHotpHardwareToken(
        HardwareToken token, String otp1, String otp2, String otp3)
    {

        Objects.requireNonNull(token);
        int digitCount = token.type.digitCount;

        try {
            // Check the lengths of the OTPs
            if (isLengthValid(otp1, digitCount)) {
                if (isLengthValid(otp2, digitCount)) {
                    if (isLengthValid(otp3, digitCount)) {

                        int hotpResyncWindow = getHotpResyncWindow();
                        long counterStart = token.counter;
                        long counterEnd = counterStart + hotpResyncWindow;
                        for (long counter = counterStart; counter <= counterEnd; counter++)
                        {
                            String generatedPassword =
                                Totp.generateTOTP(
                                    token.seed,
                                    longToHexCounter(counter),
                                    digitCount);

                            // First check if we found the counter
                            if (generatedPassword.equals(otp1)) {

                                // Look for the next consecutive password.
                                long nextCounter = counter + 1;
                                generatedPassword = Totp.generateTOTP(
                                    token.seed,
                                    longToHexCounter(nextCounter),
                                    digitCount);

                                if (generatedPassword.equals(otp2)) {

                                    // Look for the next consecutive password.
                                    nextCounter = nextCounter + 1;
                                    generatedPassword = Totp.generateTOTP(
                                        token.seed,
                                        longToHexCounter(nextCounter),
                                        digitCount);
                                    if (generatedPassword.equals(otp3)) {

                                        // Update the HOTP device's counter.
                                        token.counter = counter + 3;
                                        token.syncState = HardwareToken.SyncState.IN_SYNC;
                                        this.databaseService.persist(token);

                                        return VerificationResult.success(0, token.counter);
                                    }
                                    else {
                                        // Passwords are not consecutive after all
                                        return VerificationResult.failure(ErrorCode.NOT_CONSECUTIVE);
                                    }
                                }
                                else {
                                    // Passwords are not consecutive after all
                                    return VerificationResult.failure(ErrorCode.NOT_CONSECUTIVE);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (NoSuchProviderException | NoSuchAlgorithmException |
                InvalidKeyException e) {

            throw new RuntimeException(errorMessages[1], e);
        }

        return VerificationResult.failure(ErrorCode.INVALID_CODES);
    }

    private static boolean isLengthValid(String otp, int digitCount) {
        return otp != null && otp.length() == digitCount;
    }

    public boolean isOTPValid(SoftwareToken token, String otp) {

        // Fail if already out of sync
        Objects.requireNonNull(token);
        if (token.syncState == SoftwareToken.SyncState.OUT_OF_SYNC) {
            return false;
        }

        // Software tokens use 6 digits and a 30 second time step
        int timeStepMargin = getTokenDriftTolerance();
		ClockWindow window = new ClockWindow();

        if (!isOTPValid(
            token.seed,
            6,
            30L,
            token.lastLoginTimeInSeconds,
            token.lastClockDriftInSeconds,
            otp,
            window,
            timeStepMargin))
		{
        	return false;
    	}

        // Update the lastLoginTimeInSeconds in the token
        return checkAndUpdateSoftwareTokenTimes(token, window, timeStepMargin);
    }

    /**
     * Validate the provided OTP at the current server time shifted by the last
     * known clock drift, and then at up to the given margin of time steps after
     * and before it. Time steps at or before the last login are never accepted,
     * so an OTP cannot be used again.
     *
     * On success the matching time step and the server time are stored in the window.
     *
     * @return true if a valid OTP is found
     */
    public boolean isOTPValid(
        String seed,
        int digitCount,
        long timeSteppingSeconds,
        long lastLoginTimeInSeconds,
        long lastClockDriftInSeconds,
        String otp,
        ClockWindow window)
    {
        return isOTPValid(
            seed,
            digitCount,
            timeSteppingSeconds,
            lastLoginTimeInSeconds,
            lastClockDriftInSeconds,
            otp,
            window,
            TokenValidator.DEFAULT_TIME_STEP_MARGIN);
    }

    public boolean isOTPValid(
        String seed,
        int digitCount,
        long timeSteppingSeconds,
        long lastLoginTimeInSeconds,
        long lastClockDriftInSeconds,
        String otp,
        ClockWindow window,
        int timeStepMargin)
    {

    	long currentTimeInSeconds = this.timeService.now().getEpochSecond();

    	long currentTimeSteps = currentTimeInSeconds / timeSteppingSeconds;
    	long clockDriftTimeSteps = lastClockDriftInSeconds / timeSteppingSeconds;

        long currentTimeStepsWithClockDrift = currentTimeSteps + clockDriftTimeSteps;
    	long lastLoginTimeSteps = lastLoginTimeInSeconds / timeSteppingSeconds;

    	try {
            boolean currentTimeRangeHaveNotYetBeenUsed = (currentTimeStepsWithClockDrift > lastLoginTimeSteps);
            if (currentTimeRangeHaveNotYetBeenUsed) {
            	// Check that the current OTP in the time range matches
            	String computedOTP = Totp.generateTOTP(
            	    seed,
            	    getStepsFromTimeInSeconds(currentTimeStepsWithClockDrift),
            	    digitCount);

                if (computedOTP.equals(otp)) {
                	window.loginTimeSteps = currentTimeStepsWithClockDrift;
                	window.currentTimeInSeconds = currentTimeInSeconds;
                	return true;
            	}
            }

            // Check the OTP in the clock drift preceding time range and after
            for (int i = 1; i <= timeStepMargin; i++) {

            	long estimatedLoginTime = currentTimeStepsWithClockDrift + i;
            	boolean est_login_time_range_haseNot_already_been_used = (estimatedLoginTime > lastLoginTimeSteps);
            	if (est_login_time_range_haseNot_already_been_used) {
                	// Check the OTP in the clock drift after login time range
                	String computedOTP = Totp.generateTOTP(
                        seed,
                        getStepsFromTimeInSeconds(estimatedLoginTime),
                        digitCount);

                    if (computedOTP.equals(otp)) {
                    	window.loginTimeSteps = estimatedLoginTime;
                    	window.currentTimeInSeconds = currentTimeInSeconds;
                    	return true;
                    }
            	}

            	// Check the OTP in the login time range before clock drift
            	estimatedLoginTime = currentTimeStepsWithClockDrift - i;
            	boolean est_login_time_range_have_not_already_been_used = (estimatedLoginTime > lastLoginTimeSteps);
            	if (est_login_time_range_have_not_already_been_used) {
                	String computedOTP = Totp.generateTOTP(
                            seed,
                            getStepsFromTimeInSeconds(estimatedLoginTime),
                            digitCount);
                    if (computedOTP.equals(otp)) {
                	    window.loginTimeSteps = estimatedLoginTime;
                	    window.currentTimeInSeconds = currentTimeInSeconds;
                	    return true;
                	}
            	}
            }
        }
        catch (NoSuchProviderException | NoSuchAlgorithmException |
            InvalidKeyException e) {

            throw new RuntimeException(errorMessages[4], e);
        }

        return false;
    }

    /**
     * Formats a number of time steps as a hex counter.
     */
    private static String getStepsFromTimeInSeconds(long totpTimeStepping) {
		return longToHexCounter(totpTimeStepping);
	}

    /**
     * Formats the value as an upper-case hex string padded at the front to 16 characters.
     */
    private static String longToHexCounter(long value) {
        StringBuilder result = new StringBuilder(Long.toHexString(value).toUpperCase());
        while (result.length() < 16) {
            result.insert(0, "0");
        }
        return result.toString();
    }

    private boolean checkAndUpdateHardwareTokenTimes(
        HardwareToken token,
        ClockWindow window,
        long totpTimeStepping,
        int driftLimit)
    {

    	long serverTimeSteps = window.currentTimeInSeconds / totpTimeStepping;
    	long loginTimeSteps = window.loginTimeSteps;
		long drift = loginTimeSteps - serverTimeSteps;

		if (Math.abs(drift - (token.lastClockDriftInSeconds / totpTimeStepping)) <= driftLimit) {
	    	if (Math.abs(drift) <= TokenValidator.MAX_DRIFT_CREEP) {
	        	token.lastClockDriftInSeconds = drift * totpTimeStepping;
	        	token.lastLoginTimeInSeconds = loginTimeSteps * totpTimeStepping;
	        	token.syncState = HardwareToken.SyncState.IN_SYNC;
	        	this.databaseService.persist(token);
	        	return true;
	    	}
        }
		// The hardware token's time has drifted too much.
		// Mark this token as out of sync and fail verification
		token.syncState = HardwareToken.SyncState.OUT_OF_SYNC;
		this.databaseService.persist(token);
		return false;
	}

    private boolean checkAndUpdateSoftwareTokenTimes(SoftwareToken token, ClockWindow window, int driftLimit) {

    	long serverTimeSteps = window.currentTimeInSeconds / 30L;
    	long loginTimeSteps = window.loginTimeSteps;

    	long drift = loginTimeSteps - serverTimeSteps;
    	if (Math.abs(drift - (token.lastClockDriftInSeconds / 30L)) <= driftLimit) {
	    	if (Math.abs(drift) <= TokenValidator.MAX_DRIFT_CREEP) {
	        	token.lastClockDriftInSeconds = drift * 30L;
	        	token.lastLoginTimeInSeconds = loginTimeSteps * 30L;
	        	token.syncState = SoftwareToken.SyncState.IN_SYNC;
	        	this.databaseService.persist(token);
	        	return true;
	    	}
        }
		// The software token's time has drifted too much.
		// Mark this token as out of sync and fail verification
		token.syncState = SoftwareToken.SyncState.OUT_OF_SYNC;
		this.databaseService.persist(token);
		return false;
	}

    /**
     * Resync a time based OTP (TOTP) hardware token.
     *
     * The user supplies three consecutive passwords. The first one is searched for
     * around the current server time to find the token's clock drift; the next two
     * must follow it in consecutive time steps. On success the drift and the login
     * time are stored in the token and it is marked as in sync.
     */
    public VerificationResult resyncTotpHardwareToken(HardwareToken token, String otp1, String otp2, String otp3) {

        Objects.requireNonNull(token);

        int digitCount = token.type.digitCount;
        int timeStepInSeconds = token.timeStep.valueInSeconds;

        final long timeStepInSecondsInMillies = timeStepInSeconds;
        int windowSize = 20;

        String token_seed = token.seed;

        // Get the current computer time in seconds
        long serverTimeInSeconds = this.timeService.now().getEpochSecond();
        long currentTimeSteps = serverTimeInSeconds / timeStepInSecondsInMillies;

        // Find the time step of the first OTP
        Long foundTimeSteps = findOTPTimeStep(
            token_seed, digitCount, otp1, currentTimeSteps, windowSize);

        if (foundTimeSteps == null) {
            return VerificationResult.failure(ErrorCode.INVALID_CODES);
        }

        try {
            // Check that the foundTimeSteps advances as expected number of time steps
            String generatedPassword = Totp.generateTOTP(
                token_seed, getStepsFromTimeInSeconds(foundTimeSteps + 1), digitCount);

            if (!generatedPassword.equals(otp2)) {
                return VerificationResult.failure(ErrorCode.NOT_CONSECUTIVE);
            }
            else {
                // Look for the next consecutive password.
                generatedPassword = Totp.generateTOTP(
                    token_seed, getStepsFromTimeInSeconds(foundTimeSteps + 2), digitCount);

                if (!generatedPassword.equals(otp3)) {
                    return VerificationResult.failure(ErrorCode.NOT_CONSECUTIVE);
                }
            }

        }
        catch (NoSuchProviderException | NoSuchAlgorithmException |
            InvalidKeyException e) {

            throw new RuntimeException(errorMessages[2], e);
        }

        long driftInTimeSteps = foundTimeSteps + 2 - (serverTimeInSeconds / timeStepInSecondsInMillies);

        // Reject a drift that is too large
        if (Math.abs(driftInTimeSteps) > TokenValidator.MAX_DRIFT_CREEP) {
            return VerificationResult.failure(ErrorCode.DRIFT_TOO_LARGE);
        }

        long last_login_time_in_seconds = (foundTimeSteps + 2) * timeStepInSeconds;
        long last_login_drift_in_seconds = driftInTimeSteps * timeStepInSeconds;

        // Store the new drift and login time
        token.syncState = HardwareToken.SyncState.IN_SYNC;
        token.lastClockDriftInSeconds = last_login_drift_in_seconds;
        token.lastLoginTimeInSeconds = last_login_time_in_seconds;
        this.databaseService.persist(token);
        return VerificationResult.success(
            last_login_drift_in_seconds, last_login_time_in_seconds);
    }

    /**
     * Searches for the time step producing the given OTP, starting at the current
     * time step and then moving forward and backward up to the window size.
     *
     * @return the matching time step, or null if none matches
     */
    private Long findOTPTimeStep(
        String token_seed,
        int digitCount,
        String otp,
        long currentTimeSteps,
        int windowSize)
    {

        try {
            String generatedPassword = Totp.generateTOTP(
                token_seed, getStepsFromTimeInSeconds(currentTimeSteps), digitCount);

            if (generatedPassword.equals(otp)) {
                return currentTimeSteps;
            }

            // Otherwise look a window backward and forward
            int offset = 1;
            while (offset <= windowSize) {

                long tempTimeSteps = currentTimeSteps + offset;

                // Check the time step forward in time
                generatedPassword = Totp.generateTOTP(
                    token_seed, getStepsFromTimeInSeconds(tempTimeSteps), digitCount);
                if (generatedPassword.equals(otp)) {
                    return tempTimeSteps;
                }

                // Check the time step backward in time
                tempTimeSteps = currentTimeSteps - offset;
                generatedPassword = Totp.generateTOTP(
                    token_seed, getStepsFromTimeInSeconds(tempTimeSteps), digitCount);
                if (generatedPassword.equals(otp)) {
                    return tempTimeSteps;
                }
                offset += 1;
            }
            return null;
        }
        catch (NoSuchProviderException | NoSuchAlgorithmException |
            InvalidKeyException e) {

            throw new RuntimeException(errorMessages[0], e);
        }
    }

    private final static String[] errorMessages;

    static {
        // The messages are stored XOR-encoded in two strings of length-prefixed chunks
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = '(';
        int index = -1;
        int seed = 57;
        boolean secondPart = false;
        while (true) {
            index++;
            char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 10;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 96;
                        break;
                    case 3:
                        mask = 63;
                        break;
                    case 4:
                        mask = 115;
                        break;
                    case 5:
                        mask = 49;
                        break;
                    default:
                        mask = 67;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (seed ^ mask));
                position++;
            } while (position < chars.length);
            decoded[count++] = new String(chars).intern();

            if ((index += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = 'C';
            index = -1;
            seed = 126;
            secondPart = true;
        }
        errorMessages = decoded;
    }
}
