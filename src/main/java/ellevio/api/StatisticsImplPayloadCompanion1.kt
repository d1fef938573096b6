package ellevio.api
