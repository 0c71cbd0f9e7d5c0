cc.log("sample game started");
