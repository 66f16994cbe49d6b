# Stand-in for the SGP server's uninstallstopSGP.bat (run by stubs/cmd): stops and uninstalls the
# service, here the stand-in server.
exec bash "$(dirname "$0")/startstoplinux" stop
