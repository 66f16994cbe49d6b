# Stand-in for the SGP server's RestauraBackupSGP.bat (run by stubs/cmd): CLIENT USER PASSWORD
# DATABASE FILE loads the dump in FILE into the database.
"$1" -u "$2" -p"$3" "$4" < "$5"
