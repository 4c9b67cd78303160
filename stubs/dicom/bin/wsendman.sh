#!/bin/sh
# Stand-in for the product's DICOM sender helper ($DICOM_HOME/bin/wsendman.sh) and the DICOM
# device behind it. Takes the arguments SendMan builds:
#   -aet <own AE> --call <called AE> [options...] <host> <port> <unix-socket-path>
# listens on the socket path (the last argument) for one connection and answers each
#   CMD / [JOBID: .. / JOBINFO: .. / JOBPRIORITY: ..] / OBJECT: <file> / [PBR: <file>] / ENDCMD
# block by copying the OBJECT (and PBR) file into the outbox of the called device,
# <socket folder>/outbox/<called AE>/, answering "RESULT: OK", or "RESULT: OK-APPLY" when it was
# started with +aa (HARD_EDIT=YES: the edits are applied while sending) and the block names a PBR
# file, or "RESULT: FAILED#<reason>" when a file cannot be read or copied. "EXIT" (or the
# connection closing) ends it. Host and port are not contacted. Needs only perl-base.
exec perl -x "$0" "$@"

#!perl
use strict;
use warnings;
use IO::Socket::UNIX;
use Socket qw(SOCK_STREAM);

die "usage: wsendman.sh [options] <host> <port> <socket>\n" if @ARGV < 3;
my $socketPath = $ARGV[-1];
my $called = 'UNKNOWN';
for (my $i = 0; $i < @ARGV - 4; $i++) {
    $called = $ARGV[$i + 1] if $ARGV[$i] eq '--call';
}
my $applyEdits = grep { $_ eq '+aa' } @ARGV[0 .. $#ARGV - 3];
my $dir = ($socketPath =~ m{^(.*)/[^/]*$}) ? $1 : '.';
my $outbox = "$dir/outbox/$called";

unlink $socketPath;
my $server = IO::Socket::UNIX->new(Type => SOCK_STREAM, Local => $socketPath, Listen => 1)
    or die "wsendman: cannot listen on $socketPath: $!\n";
my $client = $server->accept() or die "wsendman: accept failed: $!\n";

# copies one file into the outbox; returns an error text or undef
sub deliver {
    my ($file) = @_;
    return "cannot read $file" unless -f $file && -r $file;
    my $sofar = ($outbox =~ m{^/}) ? '' : '.';
    for my $part (grep { $_ ne '' } split m{/}, $outbox) {
        $sofar .= "/$part";
        next if -d $sofar;
        mkdir $sofar or return "cannot create $sofar: $!";
    }
    (my $name = $file) =~ s{^.*/}{};
    open(my $in, '<:raw', $file) or return "cannot read $file: $!";
    open(my $out, '>:raw', "$outbox/$name.part") or return "cannot write $outbox/$name: $!";
    my $buf;
    while (my $n = read($in, $buf, 65536)) {
        print $out $buf or return "cannot write $outbox/$name: $!";
    }
    close($in);
    close($out) or return "cannot write $outbox/$name: $!";
    rename("$outbox/$name.part", "$outbox/$name") or return "cannot write $outbox/$name: $!";
    return undef;
}

my %cmd;
while (defined(my $line = <$client>)) {
    $line =~ s/\r?\n$//;
    last if $line eq 'EXIT';
    if ($line eq 'CMD') {
        %cmd = ();
    } elsif ($line eq 'ENDCMD') {
        my $error = defined $cmd{OBJECT} ? deliver($cmd{OBJECT}) : 'no OBJECT given';
        $error = deliver($cmd{PBR}) if !defined $error && defined $cmd{PBR};
        my $answer = defined $error ? "RESULT: FAILED#$error"
            : ($applyEdits && defined $cmd{PBR}) ? "RESULT: OK-APPLY" : "RESULT: OK";
        # SendMan reads one answer line up to its newline
        syswrite($client, "$answer\n");
    } elsif ($line =~ /^([A-Z]+): (.*)$/) {
        $cmd{$1} = $2;
    }
}
close($client);
close($server);
unlink $socketPath;
exit 0;
