# Stand-in for the SGP server's RealizaBackupSGP.bat (run by stubs/cmd): DUMP_TOOL USER PASSWORD
# DATABASE FILE writes the database's dump into FILE.
"$1" -u "$2" -p"$3" "$4" > "$5"
