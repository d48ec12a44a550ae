#!/usr/bin/env perl
# Stand-in for MaxMind's GeoLite2-City.mmdb, which can't be had here: writes a small City-type
# database for a few documentation networks of our own, read by GeoIpService in tests and the
# README example. Needs Debian's libmaxmind-db-writer-perl. Run from stubs/: perl make-geolite2-city.pl
use strict;
use warnings;
use utf8;
use MaxMind::DB::Writer::Tree;

my %types = (
    city => 'map', country => 'map', registered_country => 'map', continent => 'map',
    location => 'map', traits => 'map', names => 'map',
    en => 'utf8_string', code => 'utf8_string', iso_code => 'utf8_string', time_zone => 'utf8_string',
    geoname_id => 'uint32', accuracy_radius => 'uint16',
    latitude => 'double', longitude => 'double',
    is_in_european_union => 'boolean', is_anonymous_proxy => 'boolean', is_satellite_provider => 'boolean',
);

my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version               => 6,
    record_size              => 28,
    database_type            => 'GeoLite2-City',
    languages                => ['en'],
    description              => { en => 'Test stand-in for GeoLite2 City' },
    remove_reserved_networks => 0,
    map_key_type_callback    => sub { $types{ $_[0] } },
);

my %germany = (geoname_id => 2921044, iso_code => 'DE', names => { en => 'Germany' }, is_in_european_union => 1);
my %canada = (geoname_id => 6251999, iso_code => 'CA', names => { en => 'Canada' });

$tree->insert_network('192.0.2.0/24', {
    city      => { geoname_id => 2950159, names => { en => 'Berlin' } },
    continent => { code => 'EU', geoname_id => 6255148, names => { en => 'Europe' } },
    country   => \%germany,
    registered_country => \%germany,
    location  => { accuracy_radius => 20, latitude => 52.52, longitude => 13.405, time_zone => 'Europe/Berlin' },
    traits    => { is_anonymous_proxy => 0, is_satellite_provider => 0 },
});

$tree->insert_network('198.51.100.0/24', {
    city      => { geoname_id => 6167865, names => { en => 'Toronto' } },
    continent => { code => 'NA', geoname_id => 6255149, names => { en => 'North America' } },
    country   => \%canada,
    registered_country => \%canada,
    location  => { accuracy_radius => 50, latitude => 43.7, longitude => -79.42, time_zone => 'America/Toronto' },
    traits    => { is_anonymous_proxy => 1, is_satellite_provider => 0 },
});

open my $out, '>:raw', 'GeoLite2-City.mmdb' or die "Can't write GeoLite2-City.mmdb: $!";
$tree->write_tree($out);
close $out;
