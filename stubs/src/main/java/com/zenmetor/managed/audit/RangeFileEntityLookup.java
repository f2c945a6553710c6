/*
 * Reads every line that is neither blank nor starts with # into a Range once, at construction.
 * find turns an address string into bytes and returns the first Range whose leading prefix bits
 * match, so file order settles overlapping ranges. An IPv4 address never matches an IPv6 range,
 * and null or unresolvable input gives empty.
 */
package com.zenmetor.managed.audit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Stand-in for a geo-IP database (none can be had here): answers from the small table of address ranges
 * in the class path file geoip/ranges.csv (CIDR,country,division,city,lat,lon).
 */
public class RangeFileEntityLookup implements EntityLookup {

    private record Range(byte[] network, int prefix, String country, String division, String city,
                         double latitude, double longitude) {
        boolean contains(byte[] address) {
            if (address.length != network.length) {
                return false;
            }
            for (int bit = 0; bit < prefix; bit++) {
                int mask = 0x80 >> (bit % 8);
                if ((address[bit / 8] & mask) != (network[bit / 8] & mask)) {
                    return false;
                }
            }
            return true;
        }
    }

    private final List<Range> ranges = new ArrayList<>();

    public RangeFileEntityLookup() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RangeFileEntityLookup.class.getResourceAsStream("/geoip/ranges.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] cols = line.split(",", -1);
                String[] cidr = cols[0].split("/");
                ranges.add(new Range(InetAddress.getByName(cidr[0]).getAddress(), Integer.parseInt(cidr[1]),
                        cols[1], cols[2], cols[3], Double.parseDouble(cols[4]), Double.parseDouble(cols[5])));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Optional<Range> find(String ip) {
        if (ip == null) {
            return Optional.empty();
        }
        try {
            byte[] address = InetAddress.getByName(ip).getAddress();
            return ranges.stream().filter(r -> r.contains(address)).findFirst();
        } catch (UnknownHostException e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> findDisplayName(String ip) {
        return find(ip).map(Range::country);
    }

    @Override
    public Optional<IpLocation> findUser(String ip) {
        return find(ip).map(r -> {
            IpLocation location = new IpLocation();
            location.ipAddress = ip;
            location.coordinates = new Coordinates(r.latitude(), r.longitude());
            location.country = r.country();
            location.division = r.division();
            location.city = r.city();
            return location;
        });
    }

    @Override
    public Optional<Coordinates> findGroup(String ip) {
        return find(ip).map(r -> new Coordinates(r.latitude(), r.longitude()));
    }
}
