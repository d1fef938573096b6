package ellevio.mango.AddressBook
