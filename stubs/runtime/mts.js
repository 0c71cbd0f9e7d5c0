{"modrelease":["core.js.apk"],"modrelmt":["1"]}
