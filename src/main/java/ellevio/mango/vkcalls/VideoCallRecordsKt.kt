package ellevio.mango.vkcalls
