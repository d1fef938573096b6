package ellevio.messenger
