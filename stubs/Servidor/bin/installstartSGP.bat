# Stand-in for the SGP server's installstartSGP.bat (run by stubs/cmd): installs and starts the
# service, here the stand-in server.
exec bash "$(dirname "$0")/startstoplinux" start
