package ellevio.http
